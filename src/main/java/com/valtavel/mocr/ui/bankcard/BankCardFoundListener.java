/*
 * Callback that BankCardCaptureView invokes with an event after a successful read.
 */
package com.valtavel.mocr.ui.bankcard;

public interface BankCardFoundListener  {
	void onBankCardFound(BankCardFoundEvent evt);

}

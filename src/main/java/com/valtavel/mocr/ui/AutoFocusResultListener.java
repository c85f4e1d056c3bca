/*
 * Callback interface through which implementers receive an AutoFocusResultEvent reporting an
 * auto-focus outcome.
 */
package com.valtavel.mocr.ui;

public interface AutoFocusResultListener {
	public void onAutoFocus(AutoFocusResultEvent e);
}

/*
 * Callback that receives each IdCardFoundEvent from IdCardCaptureView.
 */
package com.valtavel.mocr.ui.idcard;

public interface IdCardFoundListener {
    public void onIdCardFound(IdCardFoundEvent evt);
}

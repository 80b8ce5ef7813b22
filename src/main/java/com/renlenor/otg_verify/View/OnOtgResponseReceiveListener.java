/*
 * Callback that receives a verification outcome: true when verified, false on failure or timeout.
 */
package com.renlenor.otg_verify.View;

public interface OnOtgResponseReceiveListener {
    public void onOtgResponseReceive(boolean isVerified);
}

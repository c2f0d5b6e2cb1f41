/*
 * Callback that receives a string payload, with the same shape as CallBackFunction.
 */
package com.garbenor.jsbridge;

public interface OnBridgeCallback {
    void onCallBack(String data);
}

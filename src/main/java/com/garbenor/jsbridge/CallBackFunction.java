/*
 * Single-method callback through which a bridge handler returns its string response.
 */
package com.garbenor.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}

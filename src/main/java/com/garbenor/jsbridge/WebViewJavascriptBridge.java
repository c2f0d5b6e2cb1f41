/*
 * Sends string data over the bridge, with or without a response callback.
 */
package com.garbenor.jsbridge;

public interface WebViewJavascriptBridge {
    void send(String data);
    void send(String data, CallBackFunction responseCallback);
}

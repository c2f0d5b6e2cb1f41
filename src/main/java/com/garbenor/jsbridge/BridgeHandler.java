/*
 * Contract for native handlers: takes message data and a callback for replying.
 */
package com.garbenor.jsbridge;

public interface BridgeHandler {

    void handler(String data, CallBackFunction function);

}

/*
 * Receives an asynchronously read value as its key, JSON data and a thread id string.
 */
package com.garbenor.common.web;

public interface ValueCallback {

    void onReceiveValue(String key, String jsonData, String threadId);

}

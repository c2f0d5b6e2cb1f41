/*
 * Plain holder that pairs an integer status code with string data.
 */
package com.garbenor.jsbridge;

public class JSCallbackData {
    public int code;
    public String data;
}

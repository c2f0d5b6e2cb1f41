/*
 * Holds an event as an action, an int value and a data string; two constants name visibility
 * actions.
 */
package com.garbenor.web.data;

public class JSEvent {
    public final static String ACTION_WINDOW_VISIABLE="WINDOW_VISIABLE";
    public final static String ACTION_HOME_VISIABLE="HOME_VISIABLE";

    public String action;
    public int value;
    public String data;
}

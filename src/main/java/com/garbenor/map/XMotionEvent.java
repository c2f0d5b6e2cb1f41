/*
 * Touch event handed to OnMapTouchListener; it declares no fields or methods.
 */
package com.garbenor.map;

public class XMotionEvent {
}

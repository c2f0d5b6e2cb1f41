/*
 * Callback for touches on the map, given a wrapped motion event.
 */
package com.garbenor.map;

public interface OnMapTouchListener {
	public void onTouch(XMotionEvent e);
}

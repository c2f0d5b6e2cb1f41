/*
 * Told of one event's progress, registered per event with EventManager.
 */
package com.garbenor.core;

public interface OnEventProgressListener {
	public void onEventProgress(Event event, int progress);
}

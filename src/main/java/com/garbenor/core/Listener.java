package com.garbenor.core;

/**
 * Called back with the result.
 */
public interface Listener<T> {
	public void onListenCallback(T arg);
}

package com.garbenor.core;

/**
 * Makes a T from a D.
 */
public interface Creator<T, D> {
	public T createObject(D data);
}

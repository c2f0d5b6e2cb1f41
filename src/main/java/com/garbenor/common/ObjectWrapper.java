package com.garbenor.common;

/**
 * Holds one object, so that inner classes can set it for the code that made them.
 */
public class ObjectWrapper<T> {
	public T mWrapper;
}

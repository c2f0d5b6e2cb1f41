package com.garbenor.core;

/**
 * Makes a T from two D (an id and its name, say).
 */
public interface CreatorEx<T, D> {
	public T createObject(D data1, D data2);
}

package com.garbenor.waiqing.utils;

import java.util.Iterator;

/**
 * An iterator that knows how many items it goes through.
 */
public interface LengthIterator<T> extends Iterator<T> {
	public int size();
}

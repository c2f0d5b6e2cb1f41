package com.garbenor.waiqing.activity.fun;

import com.garbenor.waiqing.DataContext;

/**
 * Makes the value of a row from a stored id (e.g. a time in seconds).
 */
public interface DataContextCreator {
	public DataContext createDataContext(String id);
}

/*
 * Creates a DataContext that uses the given id as both its id and its display text.
 */
package com.garbenor.waiqing.activity.fun;

import com.garbenor.waiqing.DataContext;

public class SimpleDataContextCreator implements DataContextCreator{

	@Override
	public DataContext createDataContext(String id) {
		return new DataContext(id,id);
	}

}

/*
 * Creates a DataContext with an empty id whose object holds the list read from the properties
 * under the key, built with the given item class.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;

public class ListValuesDataContextCreator extends SimpleValuesDataContextCreator{
	
	private Class<?> mItemClass;
	
	public ListValuesDataContextCreator(String key,Class<?> itemClass){
		super(key);
		mItemClass = itemClass;
	}
	
	@Override
	public DataContext createDataContext(Propertys p) {
		DataContext dc = new DataContext("");
		dc.object = p.getListValue(getKey(), mItemClass);
		return dc;
	}
}

/*
 * Reads one string property by key into a DataContext whose id and show string are both that
 * value. Subclasses reach the same key through getKey.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;

public class SimpleValuesDataContextCreator implements ValuesDataContextCreator{
	
	private String mKey;
	
	public SimpleValuesDataContextCreator(String key){
		mKey = key;
	}

	@Override
	public DataContext createDataContext(Propertys p) {
		String value = p.getStringValue(mKey);
		return new DataContext(value,value);
	}
	
	public String getKey(){
		return mKey;
	}
}

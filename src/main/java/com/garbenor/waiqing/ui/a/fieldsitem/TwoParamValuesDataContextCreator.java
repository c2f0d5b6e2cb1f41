/*
 * Builds a DataContext from two string properties, read under keys fixed at construction, taking
 * one as the id and the other as the display name.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;

public class TwoParamValuesDataContextCreator implements ValuesDataContextCreator{
	
	private String mIdKey;
	private String mNameKey;
	
	public TwoParamValuesDataContextCreator(String idKey,String nameKey){
		mIdKey = idKey;
		mNameKey = nameKey;
	}

	@Override
	public DataContext createDataContext(Propertys p) {
		return new DataContext(p.getStringValue(mIdKey), p.getStringValue(mNameKey));
	}

}

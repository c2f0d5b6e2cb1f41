/*
 * Builds a DataContext with an empty id whose start_time and end_time are read as longs from the
 * properties under two keys, which default to "start_time" and "end_time" and can be changed with
 * setStartAndEndKey.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;

public class StartAndEndTimeValuesDataContextCreator implements ValuesDataContextCreator{

	private String mStartKey = "start_time";
	private String mEndKey = "end_time";
	
	public StartAndEndTimeValuesDataContextCreator setStartAndEndKey(String startKey,String endKey){
		mStartKey = startKey;
		mEndKey = endKey;
		return this;
	}
	
	@Override
	public DataContext createDataContext(Propertys p) {
		DataContext dc = new DataContext("");
		dc.start_time = p.getLongValue(mStartKey);
		dc.end_time = p.getLongValue(mEndKey);
		return dc;
	}

}

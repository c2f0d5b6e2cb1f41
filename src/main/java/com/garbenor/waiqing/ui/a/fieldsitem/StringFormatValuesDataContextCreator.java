/*
 * Builds a DataContext whose id and display text are the same string: a string resource formatted
 * with the property value under the creator's key, so the stored value equals what is shown.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.utils.WUtils;

public class StringFormatValuesDataContextCreator extends SimpleValuesDataContextCreator{

	private int mFormatStringId;
	
	public StringFormatValuesDataContextCreator(String key,int formatStringId) {
		super(key);
		mFormatStringId = formatStringId;
	}

	@Override
	public DataContext createDataContext(Propertys p) {
		String string = WUtils.getString(mFormatStringId, p.getStringValue(getKey()));
		return new DataContext(string, string);
	}

}

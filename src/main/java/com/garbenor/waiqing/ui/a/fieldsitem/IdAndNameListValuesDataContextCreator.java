/*
 * Reads the list of IdAndName stored under this key in Propertys and turns it into one
 * DataContext, with the id built from the ids and the display text from the names, both joined by
 * IdAndName.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.model.IdAndName;

import java.util.List;

public class IdAndNameListValuesDataContextCreator extends SimpleValuesDataContextCreator{
	
	public IdAndNameListValuesDataContextCreator(String key) {
		super(key);
	}

	@Override
	public DataContext createDataContext(Propertys p) {
		List<IdAndName> list = p.getListValue(getKey(), IdAndName.class);
		return new DataContext(IdAndName.getIds(list), IdAndName.getNames(list));
	}
}

package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;

/**
 * Reads a field's value out of a record's properties.
 */
public interface ValuesDataContextCreator {
	public DataContext createDataContext(Propertys p);
}

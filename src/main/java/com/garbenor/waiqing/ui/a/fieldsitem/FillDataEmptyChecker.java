package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.Propertys;

/**
 * Says whether a field is empty in the values a form sends.
 */
public interface FillDataEmptyChecker {
	public boolean onCheckEmpty(Propertys fillData);
}

package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.DataContext;

/**
 * Says whether a row's value counts as empty.
 */
public interface DataContextEmptyChecker {
	public boolean onCheckEmpty(DataContext dc);
}

package com.garbenor.waiqing.ui.a.customfields;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsGroup;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;

import java.util.List;

/**
 * Makes a function's filter items of its custom fields (FunctionConfiguration
 * .setCustomFieldsFilterItemCreator).
 */
public interface CustomFieldsFilterItemCreator {
	public List<FilterItem> onCreateFilterItems(BaseActivity activity, CustomFieldsGroup group);
}

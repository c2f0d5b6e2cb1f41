package com.garbenor.waiqing.function;

import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;

/**
 * A function's plugin (FunctionConfiguration.manageFunIdPlugin) that adds fields to the function's
 * screens of fields (fill and detail), after the screen's own fields and before they are built.
 */
public interface AddFieldsItemFunPlugin {
	public void onAddFieldsItem(FieldsBaseActivity activity);
}

package com.garbenor.waiqing.ui.a.fieldsitem;

/**
 * A form screen's plugin for one field (FieldsBaseActivity.registerIdPlugin): told just before
 * the field is built on the screen, it may change the field (its name...) or keep it from being
 * built by returning true.
 */
public interface FieldsItemIdInterceptActivityPlugin {

	public boolean onInterceptBuildFieldsItem(String fieldId, FieldsItem fieldsItem);
}

package com.garbenor.waiqing.ui.a.fieldsitem.group;

import com.garbenor.waiqing.ui.a.fieldsitem.build.FieldsBuildHandler.FieldsBuilder;

/**
 * Adds the fields of a SubFieldsItem's group to the builder it is given.
 */
public interface SubFieldsItemProvider {
	public void onBuildFillItems(FieldsBuilder builder);
	
	public void onBuildDetailItems(FieldsBuilder builder);
}

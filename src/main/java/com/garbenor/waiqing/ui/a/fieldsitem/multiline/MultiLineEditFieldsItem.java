package com.garbenor.waiqing.ui.a.fieldsitem.multiline;

import com.garbenor.waiqing.ui.a.fieldsitem.SimpleMultiLineEditFieldsItem;

/**
 * A form's multi-line text (the summary of a visit, a task's description, a complaint's
 * explanation): the edit box of SimpleMultiLineEditFieldsItem, under the name the forms of the
 * other packages use.
 */
public class MultiLineEditFieldsItem extends SimpleMultiLineEditFieldsItem{

	public MultiLineEditFieldsItem(String id, int nameId) {
		super(id, nameId);
	}
}

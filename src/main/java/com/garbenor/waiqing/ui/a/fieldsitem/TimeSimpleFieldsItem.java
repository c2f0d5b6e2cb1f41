package com.garbenor.waiqing.ui.a.fieldsitem;

/**
 * A row of a length of time (a leave's length): its text carries its unit (小时, 分, 天) and the
 * form reads it back in seconds.
 */
public class TimeSimpleFieldsItem extends SimpleFieldsItem {

	public TimeSimpleFieldsItem(String id, int nameId) {
		super(id, nameId);
	}
}

package com.garbenor.waiqing.ui.report.order;

import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;

/**
 * The goods bound to an order (its bind_name, read from the order; the server binds them): a row
 * that is shown, never filled, and may be empty.
 */
public class BindGoodsFieldsItem extends SimpleFieldsItem{

	public BindGoodsFieldsItem(String id, int nameId) {
		super(id, nameId);
		setSimpleValuesDataContextCreator();
		setCanFill(false);
		setCanEmpty(true);
	}
}

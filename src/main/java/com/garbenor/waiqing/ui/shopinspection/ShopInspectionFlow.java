/*
 * A named inspection flow, one row of the /patrol/set/list result.
 */
package com.garbenor.waiqing.ui.shopinspection;

import com.garbenor.core.NameObject;

public class ShopInspectionFlow extends NameObject {

	public ShopInspectionFlow(String id) {
		super(id);
	}
}

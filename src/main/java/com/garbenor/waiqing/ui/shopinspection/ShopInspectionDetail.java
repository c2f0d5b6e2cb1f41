/*
 * Detail item holding the sign-in and sign-out ranges and whether each was within range.
 */
package com.garbenor.waiqing.ui.shopinspection;

import com.garbenor.waiqing.activity.fun.BaseItem;

public class ShopInspectionDetail extends BaseItem {

	public boolean is_sign_in_range;
	public boolean is_sign_out_range;
	public double sign_in_range;
	public double sign_out_range;
	
	public ShopInspectionDetail(String id) {
		super(id);
	}

}

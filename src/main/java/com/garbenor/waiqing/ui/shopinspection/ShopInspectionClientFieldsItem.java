package com.garbenor.waiqing.ui.shopinspection;

import com.garbenor.waiqing.ui.common_module.R;

/**
 * The store of an inspection ("cli_id"): the client picked for it, or the one its plan names.
 */
public class ShopInspectionClientFieldsItem extends ClientFieldsItem {

	public ShopInspectionClientFieldsItem(ShopInspectionFillActivity activity) {
		super("cli_id");
		setName(activity.getString(R.string.store_choose_client));
	}
}

package com.garbenor.waiqing.ui.clientmanage.analysis;

import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * The staff ranked by the sales to their clients in the time.
 */
public class StaffSaleRankBuilder extends ClientAnalyzeeListActivity.Builder {

	private static final long serialVersionUID = 1L;

	public void buildTitle(String timeStr){
		buildTitle(timeStr, mClientTypeName, WUtils.getString(R.string.clientmanage_analyzee_staff_sale_rank));
	}

	@Override
	boolean isClientRow() {
		return false;
	}

	@Override
	String getValueKey() {
		return "sales";
	}
}

package com.garbenor.waiqing.ui.clientmanage.analysis;

import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * The clients without a piece of work in the time: "1" without sales, "2" not visited, "3" not
 * inspected.
 */
public class NoSaleListBuilder extends ClientAnalyzeeListActivity.Builder {

	private static final long serialVersionUID = 1L;

	public void buildTitle(String type){
		int titleId = R.string.clientmanage_analyzee_no_sale_list;
		if("2".equals(type)){
			titleId = R.string.clientmanage_analyzee_no_visit_list;
		}else if("3".equals(type)){
			titleId = R.string.clientmanage_analyzee_no_patrol_list;
		}
		buildTitle(mTimeStr, mClientTypeName, WUtils.getString(titleId));
	}

	@Override
	boolean isClientRow() {
		return true;
	}

	@Override
	String getValueKey() {
		return null;
	}
}

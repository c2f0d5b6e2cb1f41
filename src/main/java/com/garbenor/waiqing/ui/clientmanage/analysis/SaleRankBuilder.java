/*
 * Sets up the client sales ranking: rows are clients, and each row's value key is "sales".
 */
package com.garbenor.waiqing.ui.clientmanage.analysis;

import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * The clients ranked by their sales in the time.
 */
public class SaleRankBuilder extends ClientAnalyzeeListActivity.Builder {

	private static final long serialVersionUID = 1L;

	/**
	 * Takes the time, user name and client type as arguments instead of reading the builder's
	 * stored fields.
	 */
	public void buildTitle(String timeStr,String uname,String clientTypeName){
		buildTitle(timeStr, uname, clientTypeName, WUtils.getString(R.string.clientmanage_analyzee_sale_rank));
	}

	@Override
	boolean isClientRow() {
		return true;
	}

	@Override
	String getValueKey() {
		return "sales";
	}
}

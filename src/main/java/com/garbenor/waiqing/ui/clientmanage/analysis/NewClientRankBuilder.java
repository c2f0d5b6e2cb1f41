package com.garbenor.waiqing.ui.clientmanage.analysis;

/**
 * The staff ranked by the number of clients they added in the time.
 */
public class NewClientRankBuilder extends ClientAnalyzeeListActivity.Builder {

	private static final long serialVersionUID = 1L;

	@Override
	boolean isClientRow() {
		return false;
	}

	@Override
	String getValueKey() {
		return "develop_num";
	}
}

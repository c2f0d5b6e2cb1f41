/*
 * Sets up the analysis list of clients one staff member added: rows are clients, with no value
 * key, and the title adds this list's name to the builder's time, user and client type.
 */
package com.garbenor.waiqing.ui.clientmanage.analysis;

import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * The clients a member of staff added in the time.
 */
public class NewClientListBuilder extends ClientAnalyzeeListActivity.Builder {

	private static final long serialVersionUID = 1L;

	public void buildTitle(){
		buildTitle(mTimeStr, mUserName, mClientTypeName, WUtils.getString(R.string.clientmanage_analyzee_new_list));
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

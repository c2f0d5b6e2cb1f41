package com.garbenor.waiqing.activity.choose;

import android.os.Bundle;

import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

/**
 * The chooser of an approver (opened by a request's "add approver" row with "choose"): the
 * company's people, department by department, anyone of the company being a possible approver
 * whatever the user's own range; the one chosen goes back as the "result" DataContext.
 */
public class LeaderActivity extends OrgActivity {

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		if (getIntent().getStringExtra("title") == null && getIntent().getStringExtra("name") == null) {
			ba.mTitleText = null;
			ba.mTitleTextStringId = R.string.approval_approver;
		}
	}

	@Override
	public void onBuildHttpValues(HashMap<String, String> values) {
		super.onBuildHttpValues(values);
		values.put("need_all", "1");
	}
}

package com.garbenor.waiqing.ui.workreport;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.utils.WUtils;

/**
 * One work report (opened from the submission table with its "id", the submitter's "uname" and
 * the period's "date_text"): the fields of the function's report template with the report's
 * values, loaded from WorkReportUtils.getDetailUrl.
 */
public class WorkReportDetailActivity extends DetailActivity {

	private String mDetailUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mDetailUrl = WorkReportUtils.getDetailUrl(WUtils.getFunId(this));
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(mDetailUrl, new SimpleGetDetailRunner(mDetailUrl, BaseItem.class));
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		String uname = getIntent().getStringExtra("uname");
		String date = getIntent().getStringExtra("date_text");
		ba.mTitleText = (TextUtils.isEmpty(uname) ? "" : uname + " ") + (date == null ? "" : date);
	}

	@Override
	protected void onAddFieldsItem() {
		super.onAddFieldsItem();
		setUseCustomFields();
	}

	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(mDetailUrl, new Object[]{getIntent().getStringExtra("id")});
	}
}

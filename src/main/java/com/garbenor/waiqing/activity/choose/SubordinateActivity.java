package com.garbenor.waiqing.activity.choose;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.model.Subordinate;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * The user's subordinates (the departments and people under the user, level by level, with a
 * search). It hands back the person picked, and started with "choose" the people chosen, as
 * OrgActivity does.
 */
public class SubordinateActivity extends BaseUserMultiLevelActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(getExcuteEventCode(),
				new SimpleMultiLevelHttpRunner(URLUtils.Subordinate, getItemClass()));
		mEventManager.registerEventRunner(getSearchEventCode(),
				new SimpleSearchHttpRunner(URLUtils.SearchSubordinate, getItemClass()));
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		String title = getIntent().getStringExtra("title");
		if(TextUtils.isEmpty(title)){
			ba.mTitleTextStringId = R.string.lists_look_sub;
		}else{
			ba.mTitleText = title;
		}
	}

	@Override
	protected String onGetExcuteEventCode() {
		return URLUtils.Subordinate;
	}

	@Override
	public String getSearchEventCode() {
		return URLUtils.SearchSubordinate;
	}

	@Override
	public Class<?> getItemClass() {
		return Subordinate.class;
	}

	@Override
	protected void onHandleSingleSelect() {
		handleChooseResultWithHandleNoItem();
	}

	@Override
	protected void onOKBtnClick(View v) {
		if(WUtils.isChoose(this)){
			handleChooseResultWithHandleNoItem();
		}else{
			super.onOKBtnClick(v);
		}
	}
}

package com.garbenor.waiqing.addressbooks;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

/**
 * The company's organisation (departments and their people, level by level, with a search). Started
 * with "choose" it hands back the people (and, with "departselect", departments) chosen;
 * "multichoose" allows several, "need_all" asks the server for everyone, outside the user's range too.
 */
public class OrgActivity extends BaseUserMultiLevelActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((EditText)findViewById(R.id.etSearch)).setHint(R.string.org_search_hint);
		mEventManager.registerEventRunner(getExcuteEventCode(),
				new SimpleMultiLevelHttpRunner(onGetExcuteEventCode(), getItemClass()));
		mEventManager.registerEventRunner(getSearchEventCode(),
				new SimpleSearchHttpRunner(URLUtils.OrgSearch, getItemClass()));
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		String title = getIntent().getStringExtra("title");
		if(TextUtils.isEmpty(title)){
			title = getIntent().getStringExtra("name");
		}
		if(TextUtils.isEmpty(title)){
			ba.mTitleTextStringId = R.string.org_title;
		}else{
			ba.mTitleText = title;
		}
	}

	@Override
	public void onBuildHttpValues(HashMap<String, String> values) {
		super.onBuildHttpValues(values);
		if(getIntent().getBooleanExtra("need_all", false)){
			values.put("need_all", "1");
		}
	}

	@Override
	protected String onGetExcuteEventCode() {
		return URLUtils.Org;
	}

	@Override
	public String getSearchEventCode() {
		return URLUtils.OrgSearch;
	}

	@Override
	public Class<?> getItemClass() {
		return BaseUser.class;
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

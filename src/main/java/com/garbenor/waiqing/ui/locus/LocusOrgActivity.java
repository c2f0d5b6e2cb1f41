/*
 * Lists, level by level or by search, the departments and people whose history tracks the user may
 * see. A department opens its next level, and a person opens that person's track for today.
 */
package com.garbenor.waiqing.ui.locus;

import android.os.Bundle;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.model.Subordinate;
import com.garbenor.waiqing_core.R;

/**
 * History tracks ("xbwq://navigate.native.history_track"): the departments and people whose
 * tracks the user may see (/Locus/Branch, the department under LocusManager's key), level by
 * level or searched; a person opens that person's track (LocusActivity, today first).
 */
public class LocusOrgActivity extends BaseUserMultiLevelActivity{

	private static final String EVENT_Search = "LocusOrgSearch";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hint is set only when the base class created a search field.
		if(mEditText != null){
			mEditText.setHint(R.string.locus_realtimereview_search_hint);
		}
		// Level loads post to LocusOrg and send the opened department's id under the key
		// LocusManager provides.
		mEventManager.registerEventRunner(getExcuteEventCode(),
				new SimpleMultiLevelHttpRunner(URLUtils.LocusOrg, Subordinate.class)
						.setDepartIdHttpKey(LocusManager.getInstance().getOrgDeptIdKey()));
		// Search uses the same URL and item type under its own event code.
		mEventManager.registerEventRunner(getSearchEventCode(),
				new SimpleSearchHttpRunner(URLUtils.LocusOrg, Subordinate.class));
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.history_guiji;
	}

	@Override
	protected String onGetExcuteEventCode() {
		return URLUtils.LocusOrg;
	}

	@Override
	public String getSearchEventCode() {
		return EVENT_Search;
	}

	@Override
	public Class<?> getItemClass() {
		return Subordinate.class;
	}

	@Override
	protected void onItemClicked(BaseUserAdapter adapter, BaseUser sub) {
		// Departments drill down through the base class; a person leaves this list for the track
		// screen.
		if(sub.isDept()){
			super.onItemClicked(adapter, sub);
		}else{
			// The current corrected time makes the track screen open on today.
			LocusActivity.launch(this, sub.getId(), sub.getName(), XApplication.getFixSystemTime());
		}
	}
}

/*
 * Adds an "add" tab button when attached to an activity and, when that button is clicked, launches
 * the fill screen for the activity's function id. Other clicks return false.
 */
package com.garbenor.waiqing.ui.clientvisit;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonClickActivityPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class LaunchFillTabButtonActivityPlugin extends ActivityPlugin<BaseActivity> implements TabButtonClickActivityPlugin{

	public TabButtonAdapter mAdapter;
	
	private int mAddStringId = R.string.clientvisit_add;
	
	public LaunchFillTabButtonActivityPlugin(TabButtonAdapter adapter) {
		mAdapter = adapter;
	}
	
	/**
	 * The button's label (the visit's add text by default).
	 */
	public LaunchFillTabButtonActivityPlugin setAddStringId(int stringId) {
		// Must be called before the plugin is attached, because the button is added with this
		// label at attach time and clicks are matched against the same label.
		mAddStringId = stringId;
		return this;
	}

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mAdapter.addItem(mAddStringId,R.drawable.tab_btn_plus);
	}
	
	@Override
	public boolean onTabButtonClicked(TabButtonAdapter adapter,
			TabButtonAdapter.TabButtonInfo tbi) {
		boolean handle = false;
		// The button's string id is compared against this label, which must equal the text used
		// when it was added.
		if(tbi.getId().equals(mActivity.getString(mAddStringId))){
			FunUtils.launchFillActivity(mActivity, WUtils.getFunId(mActivity));
			handle = true;
		}
		return handle;
	}


}

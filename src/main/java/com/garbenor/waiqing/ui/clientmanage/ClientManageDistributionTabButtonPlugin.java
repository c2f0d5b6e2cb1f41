/*
 * Adds a "distribution" tab button to a screen and handles its click. When the plugin is attached,
 * the button is added only if the distribution function derived from mFunId is bought.
 * onTabButtonClicked matches the button by its label text, opens
 * ClientManageDistributionTabActivity for mFunId and returns true. For any other button it returns
 * false and leaves the click to others.
 */
package com.garbenor.waiqing.ui.clientmanage;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonClickActivityPlugin;
import com.garbenor.waiqing_core.R;

/**
 * The client list's "distribution" tab button: shown when the function's distribution function is
 * bought, it opens the clients' distribution map.
 */
public class ClientManageDistributionTabButtonPlugin extends ActivityPlugin<BaseActivity> implements TabButtonClickActivityPlugin{
	
	private String mFunId;
	
	private TabButtonAdapter mTabButtonAdapter;
	
	public ClientManageDistributionTabButtonPlugin(String funId,TabButtonAdapter adapter){
		mFunId = funId;
		mTabButtonAdapter = adapter;
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		if(FunctionManager.getInstance().isBuy(ClientManageUtils.getDistributionFunId(mFunId))){
			mTabButtonAdapter.addItem(R.string.distribution, R.drawable.tab_btn_map);
		}
	}

	@Override
	public boolean onTabButtonClicked(TabButtonAdapter adapter, TabButtonAdapter.TabButtonInfo tabButtonInfo) {
		// Button ids are label texts, so this compares against the localized "distribution"
		// string.
		if(tabButtonInfo.getId().equals(mActivity.getString(R.string.distribution))){
			FunUtils.launchActivity(mActivity, mFunId, ClientManageDistributionTabActivity.class, null);
			return true;
		}
		return false;
	}
}

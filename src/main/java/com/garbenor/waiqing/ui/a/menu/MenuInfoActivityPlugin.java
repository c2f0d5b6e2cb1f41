package com.garbenor.waiqing.ui.a.menu;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;

import java.util.HashMap;

/**
 * Sends the id of a menu's chosen entry under a key (e.g. the list's sort) and reloads the list
 * when another entry is chosen.
 */
public class MenuInfoActivityPlugin extends ActivityPlugin<PullToRefreshActivity> 
	implements HttpParamActivityPlugin, OnMenuInfoSelectListener{

	private String mHttpKey;
	private TitleMenuViewShower mShower;
	
	public MenuInfoActivityPlugin(String httpKey, TitleMenuViewShower shower){
		mHttpKey = httpKey;
		mShower = shower;
		shower.addOnMenuInfoSelectListener(this);
	}
	
	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		MenuInfo info = mShower.getAdapter().getSelectItem();
		if(info != null){
			params.put(mHttpKey, info.getId());
		}
	}

	@Override
	public void onMenuInfoSelected(MenuInfo info) {
		if(mActivity != null){
			mActivity.startRefresh();
		}
	}
}

package com.garbenor.waiqing.ui.a.common_modules;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;

import java.util.HashMap;

/**
 * A list screen of one client's records: the client's id goes with the list's requests as
 * "cli_id"; the tab bar offers the choose-time button unless turned off. T: the type of the list's
 * records.
 */
public class ClientRecordListItemActivityPlugin<T> extends ActivityPlugin<ListItemActivity<T>> implements HttpParamActivityPlugin{

	private String	mClientId;
	private boolean	mHasTimeTabBtn = true;
	
	public ClientRecordListItemActivityPlugin(String clientId){
		mClientId = clientId;
	}
	
	public ClientRecordListItemActivityPlugin<T> setHasTimeTabBtn(boolean has){
		mHasTimeTabBtn = has;
		return this;
	}
	
	@Override
	protected void onAttachActivity(ListItemActivity<T> activity) {
		super.onAttachActivity(activity);
		if(mHasTimeTabBtn && activity.getTabButtonAdapter() != null){
			activity.getTabButtonAdapter().addChooseTimeItem();
		}
	}
	
	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		params.put("cli_id", mClientId);
	}
}

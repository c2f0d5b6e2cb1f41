package com.garbenor.waiqing.ui;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.IDObject;
import com.garbenor.waiqing.activity.fun.FillActivity;

import java.io.Serializable;
import java.util.HashMap;

/**
 * On a fill screen that modifies an item, sends that item's id (under "id" unless another key is
 * given), so the server updates it instead of adding one. Unless just the modified detail counts,
 * the id of a draft being filled is sent too.
 */
public class ModifyIdProviderHttpParamActivityPlugin extends ActivityPlugin<FillActivity> implements HttpParamActivityPlugin{

	private String mKey;
	private boolean mJustUseDetail = true;
	
	public ModifyIdProviderHttpParamActivityPlugin(){
		this("id");
	}
	
	public ModifyIdProviderHttpParamActivityPlugin(String key){
		mKey = key;
	}
	
	public ModifyIdProviderHttpParamActivityPlugin setJustUseDetail(boolean justUseDetail){
		mJustUseDetail = justUseDetail;
		return this;
	}
	
	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		if(mJustUseDetail && !mActivity.isModify()){
			return;
		}
		Serializable data = mActivity.getModifyDataOrDraft();
		if(data instanceof IDObject){
			params.put(mKey, ((IDObject)data).getId());
		}
	}
}

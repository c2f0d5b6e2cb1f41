package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.waiqing.activity.fun.ChooseItemActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.IdPluginCallback;

import java.util.List;

/**
 * A field filled by choosing one of the options the server lists under url
 * (ChooseItemActivity): when the server lists none, the field needn't be filled (it can stay
 * empty even when required).
 */
public class FillNoWhenNoOptionFillItemHandler extends ActivityPlugin<FillActivity> implements 
		IdPluginCallback,BaseActivity.OnActivityEventEndPlugin{
	
	private final String	mUrl;
	private String			mId;
	
	public FillNoWhenNoOptionFillItemHandler(String url){
		mUrl = url;
	}

	@Override
	public void pluginRegistered(String id) {
		mId = id;
		AndroidEventManager.getInstance().registerEventRunner(mUrl, new ChooseItemActivity.GetRunner(mUrl));
		mActivity.pushEventNoProgress(mUrl);
	}

	@Override
	public void onActivityEventEnd(Event event) {
		if(event.isEventCode(mUrl) && event.isSuccess()){
			List<?> options = event.findReturnParam(List.class);
			if(options == null || options.isEmpty()){
				mActivity.setInfoItemCanEmpty(mId, true);
			}
		}
	}
}

package com.garbenor.waiqing.ui.clientmanage;

import android.text.TextUtils;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

/**
 * The values every client choosing or searching request carries: the client function the screen's
 * function takes its clients from (fun_id: 9, or the farmer or terminal one), and the function the
 * screen was opened for (parent_fun_id) when it has one.
 */
public class CompanyHttpParamActivityPlugin extends ActivityPlugin<BaseActivity> implements HttpParamActivityPlugin{
	
	public CompanyHttpParamActivityPlugin(){
	}
	
	/**
	 * For a screen the plugin is not registered on.
	 */
	public CompanyHttpParamActivityPlugin(BaseActivity activity){
		mActivity = activity;
	}

	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		params.put("fun_id", ClientManageUtils.getAssociatedClientFunId(WUtils.getFunId(mActivity)));
		String parentFunId = WUtils.getParentFunId(mActivity);
		if(!TextUtils.isEmpty(parentFunId)){
			params.put("parent_fun_id", parentFunId);
		}
	}
}

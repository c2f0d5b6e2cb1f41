/*
 * Launch hook that tags every started intent with a web_fun_id extra, taken from the launching
 * activity when absent, and attaches a plugin to the new activity when that id is non-empty. For
 * each event, the plugin returns a map filled by every provider registered with WebManager.
 */
package com.garbenor.web;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.utils.SystemUtils;
import com.garbenor.web.utils.WebUtils;

import java.util.HashMap;
import java.util.List;

public class WebFunLaunchIntercepter implements ActivityLaunchManager.LaunchIntercepter2 {

	@Override
	public boolean onInterceptLaunchActivity(Intent intent,
			Activity from,int requestCode) {
		if(!intent.hasExtra("web_fun_id")){//加载h5,在前面添加一个id参数
			intent.putExtra("web_fun_id",WebUtils.getFunId(from));
		}
		String funId = intent.getStringExtra("web_fun_id");
		if(!TextUtils.isEmpty(funId)){
			SystemUtils.addPluginClassName(intent, WebFunCommonHttpParamProviderImpl.class);
		}
		// False is returned in every case; the intercepter only edits the intent.
		return false;
	}
	
	private static class WebFunCommonHttpParamProviderImpl extends ActivityPlugin<BaseActivity> implements BaseActivity.OnEventHttpParamInterceptActivityPlugin{

		/**
		 * A new map is built per event and passed to the providers in list order, so each sees and
		 * may overwrite what earlier ones added.
		 */
		@Override
		public HashMap<String, String> onBuildAdditionalEventHttpParam(Event event) {
			List<WebFunCommonHttpParamProvider> providers = WebManager.getInstance().getWebFunCommonHttpParamProviders();
			HashMap<String, String> hashMap = new HashMap<String, String>();
			for(WebFunCommonHttpParamProvider provider : providers){
				provider.onAddHttpParams(mActivity, event, hashMap);
			}
			return hashMap;
		}
	}

}

/*
 * Prepares every outgoing activity intent so the launched screen inherits the function context of
 * the activity that starts it. onInterceptLaunchActivity copies the fun, parent and part ids and
 * the offline flag from the launcher when the intent lacks them. It then looks up the target fun's
 * configuration and, if that configuration supplies common HTTP parameters, stores a parameter map
 * under "fun_common_http_param" and names CommonHttpParamProviderImpl as a plugin for the new
 * activity. That plugin later reads the map back, while FunCommonHttpParamProviderImpl collects
 * fresh parameters from the configuration's providers at event time.
 */
package com.garbenor.waiqing.function;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.ui.HttpParamProvider;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

public class FunLaunchIntercepter implements ActivityLaunchManager.LaunchIntercepter{
	
	private static class FunCommonHttpParamProviderImpl extends ActivityPlugin<BaseActivity> implements 
													BaseActivity.OnEventHttpParamInterceptActivityPlugin{

		/**
		 * Builds the map anew for each event from the activity's current fun id, letting each
		 * provider write into one shared map; a later provider overwrites keys set by an earlier
		 * one, and an empty provider list yields an empty map.
		 */
		@Override
		public HashMap<String, String> onBuildAdditionalEventHttpParam(
				Event event) {
			FunctionConfiguration config = FunctionManager.getFunctionConfiguration(
										WUtils.getFunId(mActivity));
			HashMap<String, String> map = new HashMap<String, String>();
			for(FunCommonHttpParamProvider provider:config.getFunCommonHttpParamProviders()){
				provider.onAddHttpParams(mActivity, map);
			}
			return map;
		}
		
	}
	
	private static class CommonHttpParamProviderImpl extends ActivityPlugin<BaseActivity> implements
													BaseActivity.OnEventHttpParamInterceptActivityPlugin{

		@SuppressWarnings("unchecked")
		@Override
		public HashMap<String, String> onBuildAdditionalEventHttpParam(
				Event event) {
			// Returns a copy of the map the intercepter stored in the intent, so callers that add
			// to the result leave the intent extra unchanged.
			return new HashMap<String, String>((HashMap<String, String>)mActivity.getIntent()
					.getSerializableExtra("fun_common_http_param"));
		}
		
	}
	
	/**
	 * Mutates the given intent in place; the launching activity's own intent is only read.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onInterceptLaunchActivity(Intent intent, Activity activity) {
		Intent actIN = activity.getIntent();
		// The three ids are inherited as a group keyed on "fun_id", so an intent that already
		// names a fun keeps whatever parent and part extras it has.
		if(!intent.hasExtra("fun_id")){
			intent.putExtra("parent_fun_id", WUtils.getParentFunId(activity));
			intent.putExtra("fun_id", WUtils.getFunId(activity));
			intent.putExtra("part_id", WUtils.getPartId(activity));
		}
		if(!intent.hasExtra("offline")){
			intent.putExtra("offline", actIN.getBooleanExtra("offline", false));
		}
		
		String funId = intent.getStringExtra("fun_id");
		if(!TextUtils.isEmpty(funId)){
			FunctionConfiguration config = FunctionManager.getFunctionConfiguration(funId);
			HttpParamProvider commonHttpParamProvider = config.getCommonHttpParamProvider();
			if(commonHttpParamProvider != null){
				// create is true only when both the current and target fun ids are non-empty and
				// differ; for example launching fun "3" from fun "2" builds a new map, while
				// launching within "2", or from an activity with no fun id, reuses the launcher's
				// map when it has one.
				boolean create = false;
				String currentFunId = WUtils.getFunId(activity);
				if(!TextUtils.isEmpty(currentFunId)){
					if(!TextUtils.equals(funId, currentFunId)){
						create = true;
					}
				}
				HashMap<String, String> map;
				if(create){
					map = new HashMap<String, String>();
					commonHttpParamProvider.onAddHttpParam(map);
				}else{
					// The unchecked cast relies on this extra having been written as a HashMap by
					// this same method on an earlier launch.
					map = (HashMap<String, String>)actIN.getSerializableExtra("fun_common_http_param");
					if(map == null){
						map = new HashMap<String, String>();
						commonHttpParamProvider.onAddHttpParam(map);
					}
				}
				intent.putExtra("fun_common_http_param", map);
				SystemUtils.addPluginClassName(intent, CommonHttpParamProviderImpl.class);
			}
			if(config.getFunCommonHttpParamProviders().size() > 0){
				SystemUtils.addPluginClassName(intent, FunCommonHttpParamProviderImpl.class);
			}
		}

		// Runs on every launch, including ones with no fun id.
		ActivityValueTransfer.copyContinueTransValue(intent, actIN);
	}
}

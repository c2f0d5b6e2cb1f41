/*
 * Substitutes a value for variables that CustomTextManager passes under the key "kehu", chosen by
 * the function id of the current activity. Configurations are held per function id in one
 * private-constructor singleton. It registers itself with CustomTextManager when the first
 * configuration is added and unregisters when the last is removed.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.text.TextUtils;

import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomTextManager;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientNeedable;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

public class ClientVariableIntercepter implements CustomTextManager.VariableIntercepter {
	
	private static ClientVariableIntercepter instance = new ClientVariableIntercepter();
	
	private HashMap<String, FunctionConfiguration> mMapFunIdToFc = new HashMap<String, FunctionConfiguration>();
	
	public static ClientVariableIntercepter getInstance(){
		return instance;
	}
	
	private ClientVariableIntercepter(){}
	
	public ClientVariableIntercepter addInterceptFunctionConfiguration(String id,FunctionConfiguration fc){
		// Registers only when the map goes from empty to non-empty, so later adds never register a
		// second time.
		if(mMapFunIdToFc.size() == 0){
			CustomTextManager.getInstance().registerVarIntercepter("kehu", this);
		}
		mMapFunIdToFc.put(id, fc);
		return this;
	}
	
	public ClientVariableIntercepter removeInterceptFunctionConfiguration(String id){
		// Unregisters only if the id was actually present and removing it emptied the map;
		// removing an unknown id changes nothing.
		if(mMapFunIdToFc.remove(id) != null && mMapFunIdToFc.size() == 0){
			CustomTextManager.getInstance().unregisterVarIntercepter("kehu");
		}
		return this;
	}

	@Override
	public String onInterceptVariable(String var) {
		Activity actCurrent = ActivityLaunchManager.getInstance().getCurrentActivity();
		// With no current activity there is no function id to match, so the variable passes
		// through unchanged.
		if(actCurrent == null){
			return var;
		}
		
		String id = WUtils.getFunId(actCurrent);
		if(!TextUtils.isEmpty(id)){
			FunctionConfiguration fc = mMapFunIdToFc.get(id);
			// With no configuration under the activity's own id, the global configuration is
			// checked: if it is ClientNeedable, its client function id is looked up in this map
			// instead; otherwise var is returned as given.
			if(fc == null){
				fc = FunctionManager.getFunctionConfiguration(id);
				if(fc instanceof ClientNeedable){
					id = ((ClientNeedable)fc).getClientFunId();
					fc = mMapFunIdToFc.get(id);
					if(fc != null){
						var = fc.getVariable();
					}
				}
			}else{
				var = fc.getVariable();
			}
		}
		return var;
	}

}

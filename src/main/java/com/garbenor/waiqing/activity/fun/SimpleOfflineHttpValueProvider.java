/*
 * Offline value provider that copies a DataContext's id and display string into the request
 * properties under two keys set at construction. Subclasses read those keys through the getters.
 */
package com.garbenor.waiqing.activity.fun;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity.OfflineHttpValueProvider;

public class SimpleOfflineHttpValueProvider implements OfflineHttpValueProvider{

	private String mIdKey;
	private String mNameKey;
	
	public SimpleOfflineHttpValueProvider(String idKey,String nameKey){
		mIdKey = idKey;
		mNameKey = nameKey;
	}
	
	public String getIdKey(){
		return mIdKey;
	}
	
	public String getNameKey(){
		return mNameKey;
	}

	/**
	 * The key argument is not used; both values go under the constructor's keys.
	 */
	@Override
	public void onBuildOfflineHttpValue(String key,DataContext result, Propertys p) {
		p.put(mIdKey, result.getId());
		p.put(mNameKey, result.showString);
	}

}

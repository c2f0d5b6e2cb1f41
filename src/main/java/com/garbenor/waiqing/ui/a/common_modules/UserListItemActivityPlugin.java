package com.garbenor.waiqing.ui.a.common_modules;

import com.garbenor.waiqing.ui.HttpParamActivityPlugin;

import java.util.HashMap;

/**
 * A list screen of one user's records: the user's id goes with the list's requests, under "uid"
 * unless another key is set. T: the type of the list's records.
 */
public class UserListItemActivityPlugin<T> implements HttpParamActivityPlugin{

	private String mUid;
	private String mHttpKey = "uid";
	
	public UserListItemActivityPlugin(String uid){
		mUid = uid;
	}
	
	public UserListItemActivityPlugin<T> setmHttpKey(String key){
		mHttpKey = key;
		return this;
	}
	
	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		params.put(mHttpKey, mUid);
	}
}

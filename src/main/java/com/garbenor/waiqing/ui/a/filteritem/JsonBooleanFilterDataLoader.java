package com.garbenor.waiqing.ui.a.filteritem;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.utils.WUtils;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Turns a filter item on or off by a boolean of a setting the server sends (the JSONObject the
 * event's runner returns, e.g. the client settings' "is_verify"), read once and then kept,
 * unless the cache is off.
 */
public class JsonBooleanFilterDataLoader extends FilterItemDataLoader implements EventManager.OnEventListener{

	private static final HashMap<String, Boolean> sCache = new HashMap<String, Boolean>();
	
	private String mEventCode;
	private String mJsonKey;
	private boolean mUseCache = true;
	
	public JsonBooleanFilterDataLoader(String eventCode, String jsonKey){
		mEventCode = eventCode;
		mJsonKey = jsonKey;
	}
	
	public JsonBooleanFilterDataLoader setUseCache(boolean useCache){
		mUseCache = useCache;
		return this;
	}
	
	@Override
	protected void onLoadFilterData() {
		if(mUseCache){
			Boolean b = sCache.get(getCacheKey());
			if(b != null){
				apply(b);
				setLoadFilterDataEnd();
				return;
			}
		}
		AndroidEventManager.getInstance().pushEventEx(mEventCode, this, new HashMap<String, String>());
	}
	
	@Override
	public String getCacheKey() {
		return mEventCode + "_" + mJsonKey;
	}
	
	private void apply(boolean use){
		if(use){
			mFilterItem.setIsUse(true);
			mFilterItem.show();
		}else{
			mFilterItem.setIsUse(false);
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		if(event.isSuccess()){
			JSONObject jo = event.findReturnParam(JSONObject.class);
			JSONObject data = jo == null ? null : jo.optJSONObject("data");
			if(data == null){
				data = jo;
			}
			if(data != null){
				boolean use = WUtils.httpValueToBoolean(data.optString(mJsonKey));
				sCache.put(getCacheKey(), use);
				apply(use);
			}
		}
		setLoadFilterDataEnd();
	}
}

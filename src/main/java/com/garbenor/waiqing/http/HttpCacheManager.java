/*
 * Works on both sides of a request: onInterceptHandleHttp runs before it and may answer from the
 * store, and onHandleHttpResult runs after it and keeps the answer. An event code must be
 * registered with a CacheType before its requests for either side to act. The first getInstance
 * adds the singleton to XApplication's managers. Answers are kept through DBStringVersion under a
 * key built from the event code alone.
 */
package com.garbenor.waiqing.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.HttpInterceptHandler;
import com.garbenor.core.http.HttpResultHandler;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DBStringVersion;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Keeps the last answer of the requests made under the registered event codes (per user and
 * event code). ReturnCacheWhenNoNetwork: without a network the kept answer is given instead of a
 * request. Normal: the answer is only kept.
 */
public class HttpCacheManager implements HttpInterceptHandler, HttpResultHandler {

	public static enum CacheType{
		Normal,
		ReturnCacheWhenNoNetwork
	}

	/**
	 * Created lazily, under the class lock, by getInstance.
	 */
	private static HttpCacheManager instance;

	/**
	 * Codes without an entry are neither stored nor served; registering a code again replaces its
	 * type.
	 */
	private final HashMap<Object, CacheType> mMapEventCodeToCacheType = new HashMap<Object, CacheType>();

	public static synchronized HttpCacheManager getInstance(){
		if(instance == null){
			instance = new HttpCacheManager();
			XApplication.addManager(instance);
		}
		return instance;
	}

	private HttpCacheManager(){
	}

	public synchronized void registerCacheHttpEventCode(Object eventCode, CacheType type){
		mMapEventCodeToCacheType.put(eventCode, type);
	}

	private synchronized CacheType getCacheType(Event event){
		return mMapEventCodeToCacheType.get(event.getEventCode());
	}

	/**
	 * Example: event code 7 gives the key "http_cache:7". The key is built from the code's string
	 * form, so two codes with the same string share one entry.
	 */
	private static String cacheId(Event event){
		return "http_cache:" + event.getEventCode();
	}

	@Override
	public JSONObject onInterceptHandleHttp(XHttpRunner runner, Event event, String url, RequestParams params) throws Exception {
		// Only ReturnCacheWhenNoNetwork with no network reads the store; every other case returns
		// null, giving no answer from the cache.
		if(getCacheType(event) == CacheType.ReturnCacheWhenNoNetwork
				&& !SystemUtils.isNetworkAvailable(XApplication.getApplication())){
			String cache = DBStringVersion.readVersionCode(cacheId(event));
			// With nothing kept yet, null is returned too. A kept string that is not valid JSON
			// makes the JSONObject constructor throw, and this method passes the exception on.
			return cache == null ? null : new JSONObject(cache);
		}
		return null;
	}

	@Override
	public void onHandleHttpResult(Event event, String url, RequestParams params, String jsonString, JSONObject joResult) {
		// For either cache type, only answers whose "errorid" is 0 or absent are stored, so an
		// error answer never overwrites the last good one. The raw jsonString is what gets stored.
		if(getCacheType(event) != null && joResult.optInt("errorid", 0) == 0){
			DBStringVersion.saveVersionCode(cacheId(event), jsonString);
		}
	}
}

package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.HttpResultHandler;
import com.loopj.android.http.RequestParams;
import com.garbenor.waiqing.DBStringVersion;

import org.json.JSONObject;

/**
 * Answers offline with the last answer the server gave online to the same url (kept for each url
 * this provider is registered for in OfflineManager); an empty answer when there was none.
 */
public class HttpCacheDataOfflineHttpProvider implements OfflineHttpProvider, HttpResultHandler {

	public HttpCacheDataOfflineHttpProvider() {
		XApplication.addManager(this);
	}

	private static String cacheId(String url) {
		return "offline_http_cache:" + url;
	}

	@Override
	public void onHandleHttpResult(Event event, String url, RequestParams params, String jsonString, JSONObject joResult) {
		if (OfflineManager.getInstance().getOfflineHttpProvider(url) == this
				&& !OfflineManager.getInstance().isOfflineRequest(event)
				&& joResult.optInt("errorid", 0) == 0) {
			DBStringVersion.saveVersionCode(cacheId(url), jsonString);
		}
	}

	@Override
	public JSONObject onHandleEvent(String funId, Event event, String url, RequestParams rp) throws Exception {
		String cache = DBStringVersion.readVersionCode(cacheId(url));
		return cache == null ? new JSONObject() : new JSONObject(cache);
	}
}

package com.garbenor.waiqing.test;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts the requests the app's screens make per address (the debug traffic screens read it):
 * each update adds one request of the type for the url, with the size of its parameters.
 */
public class TrafficManager {
	
	public static class Traffic{
		public final String mType;
		public final String mUrl;
		public int mCount;
		public long mBytes;

		Traffic(String type, String url){
			mType = type;
			mUrl = url;
		}
	}

	private static final Map<String, Traffic> sTraffics = new LinkedHashMap<String, Traffic>();
	
	public static synchronized void update(String type, String url, RequestParams params){
		if(url == null){
			return;
		}
		String key = type + url;
		Traffic t = sTraffics.get(key);
		if(t == null){
			t = new Traffic(type, url);
			sTraffics.put(key, t);
		}
		t.mCount++;
		if(params != null){
			t.mBytes += params.toString().length();
		}
	}

	/**
	 * Copies of the counts of the web pages (type "") or of the other requests, in the order first
	 * made.
	 */
	public static synchronized List<Traffic> getTraffics(boolean web){
		List<Traffic> list = new ArrayList<Traffic>();
		for(Traffic t : sTraffics.values()){
			if(web == "".equals(t.mType)){
				Traffic copy = new Traffic(t.mType, t.mUrl);
				copy.mCount = t.mCount;
				copy.mBytes = t.mBytes;
				list.add(copy);
			}
		}
		return list;
	}
}

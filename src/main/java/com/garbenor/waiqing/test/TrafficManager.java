package com.garbenor.waiqing.test;

import com.loopj.android.http.RequestParams;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts the requests the app's screens make per address (the debug traffic screens read it):
 * each update adds one request of the type for the url, with the size of its parameters.
 */
public class TrafficManager {
	
	private static class Traffic{
		int mCount;
		long mBytes;
	}

	private static final Map<String, Traffic> sTraffics = new LinkedHashMap<String, Traffic>();
	
	public static synchronized void update(String type, String url, RequestParams params){
		if(url == null){
			return;
		}
		String key = type + url;
		Traffic t = sTraffics.get(key);
		if(t == null){
			t = new Traffic();
			sTraffics.put(key, t);
		}
		t.mCount++;
		if(params != null){
			t.mBytes += params.toString().length();
		}
	}
}

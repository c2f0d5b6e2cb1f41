package com.garbenor.waiqing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.utils.SystemUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Values handed from screen to screen. "Continue" values are extras of the launched screen that
 * also pass on to every screen it launches (copyContinueTransValue, done at each launch); "http
 * map" values are the request values of the launched screen only. A target is an Intent, a Bundle
 * of extras, or an Activity (its intent).
 */
public class ActivityValueTransfer {

	static final String Extra_ContinueKeys = "continue_trans_keys";
	static final String Extra_HttpMapValue = "http_map_value";

	private static Bundle extrasOf(Object target){
		if(target instanceof Activity){
			target = ((Activity) target).getIntent();
		}
		if(target instanceof Intent){
			Intent intent = (Intent) target;
			Bundle b = intent.getExtras();
			return b == null ? new Bundle() : b;
		}
		return (Bundle) target;
	}

	private static void apply(Object target, Bundle extras){
		if(target instanceof Activity){
			target = ((Activity) target).getIntent();
		}
		if(target instanceof Intent){
			((Intent) target).replaceExtras(extras);
		}
	}

	private static void put(Bundle b, String key, Object value){
		if(value == null || value instanceof String){
			b.putString(key, (String) value);
		}else if(value instanceof Boolean){
			b.putBoolean(key, (Boolean) value);
		}else if(value instanceof Integer){
			b.putInt(key, (Integer) value);
		}else if(value instanceof Long){
			b.putLong(key, (Long) value);
		}else if(value instanceof Bundle){
			b.putBundle(key, (Bundle) value);
		}else if(value instanceof Serializable){
			b.putSerializable(key, (Serializable) value);
		}else{
			b.putString(key, value.toString());
		}
	}

	/**
	 * A value that the launched screen and the screens after it receive as an extra.
	 */
	public static void addContinueTransValue(Object target, String key, Object value){
		Bundle b = extrasOf(target);
		put(b, key, value);
		ArrayList<String> keys = b.getStringArrayList(Extra_ContinueKeys);
		if(keys == null){
			keys = new ArrayList<String>();
		}
		if(!keys.contains(key)){
			keys.add(key);
		}
		b.putStringArrayList(Extra_ContinueKeys, keys);
		apply(target, b);
	}

	/**
	 * All extras of the bundle, as continue values.
	 */
	public static void addContinueTransValue(Object target, Bundle values){
		for(String key : values.keySet()){
			addContinueTransValue(target, key, values.get(key));
		}
	}

	/**
	 * Passes the continue values of the screen that launches (src) on to the launched one, where
	 * it has none of its own under the key.
	 */
	public static void copyContinueTransValue(Object target, Intent src){
		Bundle from = src.getExtras();
		ArrayList<String> keys = from == null ? null : from.getStringArrayList(Extra_ContinueKeys);
		if(keys == null){
			return;
		}
		Bundle b = extrasOf(target);
		for(String key : keys){
			if(!b.containsKey(key)){
				put(b, key, from.get(key));
			}
		}
		ArrayList<String> all = b.getStringArrayList(Extra_ContinueKeys);
		if(all == null){
			all = new ArrayList<String>();
		}
		for(String key : keys){
			if(!all.contains(key)){
				all.add(key);
			}
		}
		b.putStringArrayList(Extra_ContinueKeys, all);
		apply(target, b);
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, String> httpMapOf(Bundle b){
		HashMap<String, String> map = (HashMap<String, String>) b.getSerializable(Extra_HttpMapValue);
		return map == null ? new HashMap<String, String>() : map;
	}

	public static void addHttpMapValue(Object target, String key, Object value){
		Bundle b = extrasOf(target);
		HashMap<String, String> map = httpMapOf(b);
		map.put(key, String.valueOf(value));
		b.putSerializable(Extra_HttpMapValue, map);
		apply(target, b);
	}

	public static void addAllHttpMapValue(Object target, Map<String, String> values){
		Bundle b = extrasOf(target);
		HashMap<String, String> map = httpMapOf(b);
		map.putAll(values);
		b.putSerializable(Extra_HttpMapValue, map);
		apply(target, b);
	}

	/**
	 * The request values the screen was launched with: its http map values and its text continue
	 * values.
	 */
	public static HashMap<String, String> getInputHttpMapValue(Activity activity){
		Bundle b = extrasOf(activity);
		HashMap<String, String> map = new HashMap<String, String>();
		ArrayList<String> keys = b.getStringArrayList(Extra_ContinueKeys);
		if(keys != null){
			for(String key : keys){
				Object value = b.get(key);
				if(value instanceof String){
					map.put(key, (String) value);
				}
			}
		}
		map.putAll(httpMapOf(b));
		return map;
	}

	public static String getInputHttpValue(Activity activity, String key){
		return getInputHttpMapValue(activity).get(key);
	}

	public static void addPluginClassName(Object target, Class<?> pluginClass){
		if(target instanceof Activity){
			target = ((Activity) target).getIntent();
		}
		if(target instanceof Intent){
			SystemUtils.addPluginClassName((Intent) target, pluginClass);
		}else{
			SystemUtils.addPluginClassName((Bundle) target, pluginClass);
		}
	}
}

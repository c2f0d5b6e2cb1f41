/*
 * Holds named values in a JSONObject, with typed getters that return a default instead of throwing
 * and put overloads that store a value and drop any model cached for that key. getObject parses a
 * nested object into a model class once and keeps it in mCache until the key is written or
 * removed. Java serialization writes only the JSON text. checkSerializableSize can move every
 * value into a static JSONObject shared by all instances, leaving a marker key per value, and
 * useValues then sends reads of a moved key to that static object.
 */
package com.garbenor.waiqing;

import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Propertys implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Single static store for values moved out by checkSerializableSize; it is keyed by value name
	 * only and shared by every instance.
	 */
	private static JSONObject GlobalSingleCache = new JSONObject();

	private JSONObject mValues = new JSONObject();
	/**
	 * Models parsed by getObject, keyed like mValues; created lazily and never written by
	 * writeObject, so a deserialized instance starts without it.
	 */
	private HashMap<String, Object> mCache;
	
	public Propertys(){
		mValues = new JSONObject();
	}
	
	public Propertys(Map<String, String> map){
		mValues = new JSONObject(map);
	}
	
	/**
	 * Keeps the given object itself rather than a copy, so later changes through either reference
	 * are seen by both.
	 */
	public Propertys(JSONObject object){
		super();
		mValues = object;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Only the JSON text is written; readObject parses it back and falls back to an empty
		// object if parsing fails.
		out.writeObject(mValues.toString());
    }
	
	private void readObject(ObjectInputStream in) throws IOException, 
                                              ClassNotFoundException {
        
            Object value = in.readObject();
            try{
            	mValues = new JSONObject(value.toString());
            }catch (Exception e) {
				e.printStackTrace();
				mValues = new JSONObject();
			}        
    }
	
	/**
	 * Resets values and the model cache but leaves the static store as it is.
	 */
	public void clear(){
		mValues = new JSONObject();
		mCache = null;
	}
	
	public void setValues(Propertys p){
		setValues(p.mValues);
	}
	
	public void setValues(JSONObject p){
		Iterator<String> it = p.keys();
		try{
			while(it.hasNext()){
				String k = it.next();
				// isNull is true for JSON null, so null entries in p never overwrite existing
				// values here.
				if(!p.isNull(k)){
					mValues.put(k, p.get(k));
					// Dropping the cached model makes the next getObject parse the new value.
					removeCache(k);
				}
			}			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void putValues(HashMap<String, String> map){
		try{
			for(Map.Entry<String, String> entry : map.entrySet()){
				mValues.put(entry.getKey(), entry.getValue());
				removeCache(entry.getKey());
			}	
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean hasValue(String key){
		return mValues.has(key);
	}
	
	private JSONObject useValues(String key) {
		// A read goes to the static store only when the key is absent here and its marker, the key
		// plus "_GlobalSingleCache", is set to true.
		if(!mValues.has(key) && hasGlobalSingleCacheFlag(key)) {
			return GlobalSingleCache;
		}
		return mValues;
	}
	
	public String getStringValue(String key){
		try{
			JSONObject values = useValues(key);
			// A missing key or JSON null gives null instead of the text "null".
			if(values.isNull(key)){
				return null;
			}
			return values.getString(key);
		} catch (Exception e){
		}
		return null;
	}
	
	public long getLongValue(String key){
		long result = 0;
		try{
			// A missing or non-numeric value gives 0, so a result of 0 cannot tell absence from a
			// stored zero.
			result = useValues(key).getLong(key);
		} catch (Exception e){
		}
		return result;
	}
	
	public int getIntValue(String key,int defaultValue){
		try{
			return useValues(key).getInt(key);
		} catch (Exception e){
		}
		return defaultValue;
	}
	
	public int getIntValue(String key){
		return getIntValue(key, 0);
	}
	
	public float getFloatValue(String key){
		float result = 0;
		try{
			result = (float) useValues(key).getDouble(key);
		} catch (Exception e){
		}
		return result;
	}
	
	public double getDoubleValue(String key,double def){
		double result = def;
		try{
			result = useValues(key).getDouble(key);
		} catch (Exception e){
		}
		return result;
	}
	
	public double getDoubleValue(String key){
		return getDoubleValue(key, 0);
	}
	
	public boolean getBooleanValue(String key){
		return WUtils.safeGetBoolean(useValues(key), key);
	}
	
	public boolean getBooleanValue(String key,boolean defaultValue){
		// Presence is checked in the same object the read will use, so a moved key still counts as
		// present.
		return useValues(key).has(key) ? getBooleanValue(key) : defaultValue;
	}
	
	public <T> T getObject(String key,Class<T> clazz){
		// A cached model is reused only if it is an instance of the requested class; otherwise the
		// JSON is parsed again and the cache entry replaced.
		if(mCache != null){
			T model = (T)mCache.get(key);
			if(model != null && clazz.isInstance(model)){
				return model;
			}
		}
		try{
			JSONObject json = getJSONObject(key);
			if(json != null){
				T model = JsonParseUtils.buildObject(clazz, json);
				addCache(key, model);
				return model;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}	
	
	public JSONObject getJSONObject(String key){
		try{
			return JsonParseUtils.getJSONObject(useValues(key), key);
		} catch (Exception e){
			return null;
		}
	}
	
	public JSONArray getJSONArray(String key){
		try{
			return JsonParseUtils.getJSONArray(useValues(key), key);
		} catch (Exception e){
			return null;
		}
	}
	
	public Object getValue(String key){
		return get(key);
	}
	
	public Object get(String key){
		try {
			return useValues(key).get(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public JSONObject getJSONObject() {
		return mValues;
	}
	
	public <T> ArrayList<T> getListValue(String key,Class<T> clazz){
		List<T> ts = JsonParseUtils.parseArrays(useValues(key), key, clazz);
		// Copies into a new ArrayList only when the parsed list is some other List type.
		return ts instanceof ArrayList ? (ArrayList<T>)ts : new ArrayList<>(ts);
	}
	
	public <T> T toObject(Class<T> target){
		try {
			return JsonParseUtils.buildObject(target, mValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public HashMap<String, String> toMap(){
		return JsonParseUtils.safePutJsonObjectToMap(null, mValues);
	}
	
	public void put(String k,boolean v){
		try {
			mValues.put(k, v);
			removeCache(k);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void put(String k,long v){
		try {
			mValues.put(k, v);
			removeCache(k);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void put(String k,double v){
		try {
			mValues.put(k, v);
			removeCache(k);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void put(String k,String v){
		try {
			mValues.put(k, v);
			removeCache(k);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void put(String k,JSONObject v){
		try {
			mValues.put(k, v);
			removeCache(k);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void put(String k,JSONArray v) {
		try {
			mValues.put(k, v);
			removeCache(k);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void put(String k,Object v){
		try {
			mValues.put(k, v);
			removeCache(k);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Object remove(String key) {
		// Also clears the key from the static store, which removes it for every instance that
		// moved a value under the same name.
		GlobalSingleCache.remove(key);
		removeCache(key);
		return mValues.remove(key);
	}
	
	@Override
	public String toString() {
		return mValues.toString();
	}
	
	private void addCache(String key,Object value){
		if(mCache == null){
			mCache = new HashMap<>();
		}
		mCache.put(key, value);
	}
	
	private void removeCache(String key){
		if(mCache != null){
			mCache.remove(key);
		}
	}

	// 序列化过大时，把所有值移到静态缓存，只在实例中保留标记
	public void checkSerializableSize() {
		if(GlobalSingleCache == null) {
			GlobalSingleCache = new JSONObject();
		}
		// 512 * 1000 is 512,000 bytes of serialized form; a failed measurement returns -1 and
		// moves nothing.
		if(getSerializableSize() > 512 * 1000) {
			// Keys are copied before any removal from mValues during iteration; the marker keys
			// added below are not in this copy, so they stay in the instance.
			Set<String> keys = new HashSet<>();
			Iterator<String> keyIt = mValues.keys();
			while (keyIt.hasNext()) {
				keys.add(keyIt.next());
			}
			// For example, after this runs key "list" is absent here while
			// "list_GlobalSingleCache" is true, so getJSONArray("list") reads the static copy.
			keys.forEach(key -> {
				try {
					GlobalSingleCache.put(key, mValues.remove(key));
					addGlobalSingleCacheFlag(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			});
		}
	}


	private void addGlobalSingleCacheFlag(String key) {
		try {
			mValues.put(key+ "_GlobalSingleCache", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private boolean hasGlobalSingleCacheFlag(String key) {
		try {
			return mValues.has(key+ "_GlobalSingleCache") && mValues.getBoolean(key+ "_GlobalSingleCache");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private int getSerializableSize() {
		ByteArrayOutputStream bo = null;
		ObjectOutputStream oo = null;
		try {
			bo = new ByteArrayOutputStream();
			oo = new ObjectOutputStream(bo);
			oo.writeObject(this);
			oo.flush();
			// Measures the whole serialized form, which writeObject reduces to the JSON text of
			// mValues.
			return bo.toByteArray().length;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (oo != null) {
					oo.close();
				}
				if (bo != null) {
					bo.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
}

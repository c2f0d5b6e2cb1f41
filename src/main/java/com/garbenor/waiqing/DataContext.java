/*
 * Holds a selection record made of an id, a display string, a time range, one serializable payload
 * and an optional key/value map, all Serializable so the record can be passed along whole. The id
 * and showString can each hold several comma-separated entries that line up by position.
 * iterator() walks either the payload list or, when that list is empty, those entries turned into
 * objects by a creator. Removing through either iterator rewrites id and showString, so both inner
 * iterators share and change the enclosing instance's fields. Equality and hashing use only id and
 * the two times.
 */
package com.garbenor.waiqing;

import android.text.TextUtils;

import com.garbenor.core.CreatorEx;
import com.garbenor.core.IDProtocol;
import com.garbenor.waiqing.utils.LengthIterator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataContext implements Serializable{

	/**
	 * Changing this value makes previously serialized instances unreadable by the class.
	 */
	private static final long serialVersionUID = 1;
	
	public String id;
	public String showString;
	
	public long start_time;
	public long end_time;
	public Serializable object;
	/**
	 * Created lazily by setValue and null until the first put; every reader treats null as an
	 * empty map.
	 */
	private HashMap<String, Serializable> values;
	
	public DataContext(String id) {
		this.id = id;
	}
	
	public DataContext(String id,String showString) {
		this.id = id;
		this.showString = showString;
	}

	public DataContext(String id,String showString,Serializable obj) {
		this.id = id;
		this.showString = showString;
		// obj is typed Serializable, so this resolves to setItem(Serializable) even when obj is a
		// List.
		setItem(obj);
	}
	
	public DataContext(String id,long start_time,long end_time,String showString) {
		this.id = id;
		this.showString = showString;
		setStartAndEndTime(start_time, end_time);
	}
	
	public String getId() {
		return id;
	}

	public DataContext setStartAndEndTime(long start_time,long end_time){
		this.start_time = start_time;
		this.end_time = end_time;
		return this;
	}
	
	public long getStartTime(){
		return start_time;
	}
	
	public long getEndTime(){
		return end_time;
	}
	
	/**
	 * Only start_time changes; end_time keeps its previous value.
	 */
	public DataContext setTime(long timestamp){
		this.start_time = timestamp;
		return this;
	}
	
	public DataContext setItem(Serializable object) {
		this.object = object;
		return this;
	}
	
	/**
	 * Keeps a list of items (a copy when the list can't be serialized).
	 */
	public DataContext setItem(List<?> objects) {
		// A List that is not Serializable is copied into an ArrayList, so later changes to the
		// caller's list are not seen here; null is stored as is.
		this.object = objects == null || objects instanceof Serializable ? 
				(Serializable)objects : new ArrayList<Object>(objects);
		return this;
	}
	
	public Serializable getObject(){
		return object;
	}
	
	/**
	 * A stored List is returned with an unchecked cast, so its element types are not checked
	 * against clazz.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> getItems(Class<T> clazz){
		if(this.object != null){
			if(this.object instanceof List){
				return (List<T>) this.object;
			}else{
				List<T> list = new ArrayList<T>();
				if(clazz.isInstance(this.object)){
					list.add((T)this.object);
				}
				return list;
			}
		}
		// With no payload, a new empty list becomes the payload, so items added to the returned
		// list stay attached; in the non-List branch above the returned list is fresh and
		// detached.
		this.object = new ArrayList<T>();
		return (List<T>) this.object;
	}
	
	public <T> LengthIterator<T> iterator(Class<T> clazz,CreatorEx<T, String> creator){
		// getItems may replace a null payload with an empty list before the size test.
		List<T> list = getItems(clazz);
		if(list.size() > 0){
			return new IteratorWrapper<T>(list.iterator(),list.size());
		}else{
			return new StringIterator<T>(creator);
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getItem(Class<T> clazz){
		if(this.object != null && clazz.isInstance(this.object)){
			return (T) this.object;
		}
		return null;
	}
	
	public void setValue(String key,Serializable object){
		if(values == null){
			values = new HashMap<String, Serializable>();
		}
		values.put(key, object);
	}
	
	/**
	 * The unmodifiable view still reflects later setValue calls; an empty map is returned while
	 * nothing has been set.
	 */
	public Map<String, Serializable> getValues(){
		if(values == null){
			return Collections.emptyMap();
		}
		return Collections.unmodifiableMap(values);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends Serializable> T removeValue(String key){
		return values == null ? null : (T)values.remove(key);
	}

	@SuppressWarnings("unchecked")
	public <T extends Serializable> T getValue(String key){
		return (T) (values == null ? null : values.get(key));
	}
	
	/**
	 * getValue casts without checking, so a non-Boolean stored under key throws ClassCastException
	 * here rather than returning def.
	 */
	public boolean getBooleanValue(String key,boolean def){
		Boolean b = getValue(key);
		return b != null ? b : def;
	}
	
	public double getDoubleValue(String key,double def){
		Double d = getValue(key);
		return d != null ? d : def;
	}
	
	/**
	 * Shallow copy: object and the values map are shared, so setValue on the copy also shows in
	 * the original whenever the original already had a map.
	 */
	public DataContext copy(){
		DataContext dc = new DataContext(getId());
		dc.start_time = start_time;
		dc.end_time = end_time;
		dc.showString = showString;
		dc.object = object;
		dc.values = values;
		return dc;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
	        return true;
	    if (o == null)
	        return false;
	    if(o instanceof DataContext){
	    	DataContext dc = (DataContext) o;
	    	if(start_time != dc.start_time
	    			|| end_time != dc.end_time){
	    		return false;
	    	}
	    	// Makes a null id and an empty id compare equal, which TextUtils.equals alone would
	    	// not.
	    	if(TextUtils.isEmpty(id) && TextUtils.isEmpty(dc.id)){
	    		return true;
	    	}
	    	return TextUtils.equals(id, dc.id);
	    }
		return false;
	}

	@Override
	public int hashCode() {
		// Empty ids hash to 0 to stay consistent with equals; each long is folded to an int by
		// xoring its halves, e.g. null id, start 1, end 0 gives 31*0+1 = 1, then 31*1+0 = 31.
		int result = TextUtils.isEmpty(id) ? 0 : id.hashCode();
		result = 31 * result + (int) (start_time ^ (start_time >>> 32));
		result = 31 * result + (int) (end_time ^ (end_time >>> 32));
		return result;
	}
	
	/**
	 * Builds items from the comma-separated id and showString, calling the creator with each id
	 * and the name at the same position.
	 */
	private class StringIterator<T> implements LengthIterator<T>{

		private int mIndex = 0;
		private CreatorEx<T, String> mCreator;

		private String[] mIds;
		private String[] mNames;
		
		public StringIterator(CreatorEx<T, String> creator) {
			this.mCreator = creator;
			if (!TextUtils.isEmpty(id)) {
				mIds = id.split(",");
				if (showString != null) {
					// The -1 limit keeps trailing empty names, so "A," yields ["A",""]; ids are
					// split without it, which drops trailing empty ids.
					mNames = showString.split(",", -1);
				} else {
					mNames = new String[mIds.length];
					Arrays.fill(mNames, "");
				}
			}
			// A null or empty id gives an iterator of size zero.
			if (mIds == null) {
				mIds = new String[] {};
				mNames = new String[] {};
			}
		}

		@Override
		public int size() {
			return mIds.length;
		}

		@Override
		public boolean hasNext() {
			return mIndex < mIds.length;
		}

		@Override
		public T next() {
			T t = mCreator.createObject(mIds[mIndex], mNames[mIndex]);
			mIndex++;
			return t;
		}

		@Override
		public void remove() {
			StringBuffer sb_id = new StringBuffer();
			StringBuffer sb_show = new StringBuffer();
			// Removes the entry last returned by next(); e.g. ids a,b,c after two next() calls
			// give mIndex 2, so b is dropped, id becomes "a,c", mIndex becomes 1 and the next call
			// returns c.
			int indexToRemove = mIndex - 1;
			for(int i = 0;i < mIds.length;++i){
				if(indexToRemove == i){
					continue;
				}
				sb_id.append(mIds[i]).append(",");
				sb_show.append(mNames[i]).append(",");
			}
			id = sb_id.length() > 0 ? sb_id.substring(0, sb_id.length() - 1) : "";
			showString = sb_show.length() > 0 ? sb_show.substring(0, sb_show.length() - 1) : "";
			// Arrays are re-split from the rebuilt strings so size() and later next() calls see
			// the shortened lists.
			mIds = id.length() > 0 ? id.split(",", -1) : new String[] {};
			mNames = id.length() > 0 ? showString.split(",", -1) : new String[] {};
			mIndex--;
		}
	}
	
	/**
	 * Walks the payload list and, on remove, also deletes the removed item's id from the
	 * comma-separated id and showString.
	 */
	private class IteratorWrapper<T> implements LengthIterator<T>{

		private Iterator<T> mWrapper;
		private T mCurItem;
		private int mSize;
		
		public IteratorWrapper(Iterator<T> it,int size) {
			super();
			this.mWrapper = it;
			// The size is fixed when the iterator is built and does not shrink on remove.
			mSize = size;
		}
		
		@Override
		public boolean hasNext() {
			return mWrapper.hasNext();
		}
		@Override
		public T next() {
			mCurItem = mWrapper.next();
			return mCurItem;
		}
		@Override
		public void remove() {
			mWrapper.remove();
			if(mCurItem != null){
				// Only items implementing IDProtocol update the strings; other removals change
				// only the list.
				if(mCurItem instanceof IDProtocol){
					String id = ((IDProtocol) mCurItem).getId();
					String[] remainIds = DataContext.this.id.split(",");
					String[] remainNames = DataContext.this.showString.split(",");
					StringBuffer sb_id = new StringBuffer();
					StringBuffer sb_show = new StringBuffer();
					for(int i = 0;i < remainIds.length;++i){
						// Every entry equal to the removed id is dropped, not just the first.
						if(TextUtils.equals(remainIds[i], id)){
							continue;
						}
						sb_id.append(remainIds[i]).append(",");
						// Names are matched to ids by position; a missing name becomes an empty
						// entry so later positions stay aligned.
						sb_show.append(i < remainNames.length ? remainNames[i] : "").append(",");
					}
					DataContext.this.id = sb_id.length() > 0 ? sb_id.substring(0, sb_id.length() - 1) : "";
					DataContext.this.showString = sb_show.length() > 0 ? sb_show.substring(0, sb_show.length() - 1) : "";
				}
			}
		}
		@Override
		public int size() {
			return mSize;
		}
	}
}

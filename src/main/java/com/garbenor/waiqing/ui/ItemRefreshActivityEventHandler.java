package com.garbenor.waiqing.ui;

import android.text.TextUtils;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDProtocol;

import java.util.HashMap;

public abstract class ItemRefreshActivityEventHandler<T extends IDProtocol>
			implements BaseActivity.ActivityEventHandler{

	protected SetBaseAdapter<T> mAdapter;
	
	private String mIdHttpKey = "id";
	
	public ItemRefreshActivityEventHandler(SetBaseAdapter<T> adapter){
		mAdapter = adapter;
	}
	
	public ItemRefreshActivityEventHandler<T> setIdHttpKey(String id){
		mIdHttpKey = id;
		return this;
	}
	
	/**
	 * Expects the request's HashMap param. Finds the first adapter item whose id equals the value
	 * under mIdHttpKey (default "id") and calls onRefresh once for it. An empty id or no match
	 * does nothing. The list is drawn again when onRefresh changed the item (returns true).
	 */
	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		if(event.isSuccess()){
			@SuppressWarnings("unchecked") HashMap<String, String> values = (HashMap<String, String>) event.findParam(HashMap.class);
			String id = values.get(mIdHttpKey);
			if(!TextUtils.isEmpty(id)){
				for(T t : mAdapter.getAllItem()){
					if(t.getId().equals(id)){
						if(onRefresh(t,event)){
							mAdapter.notifyDataSetChanged();
						}
						break;
					}
				}
			}
		}
	}
	
	protected abstract boolean onRefresh(T t,Event event);

}

package com.garbenor.waiqing.ui.a.pulltorefresh;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;

/**
 * When a modify succeeds, the item it returns (of the given class) takes the place of the list's
 * item with the same id.
 */
public class UpdateItemActivityEventHandler implements BaseActivity.ActivityEventHandler{

	private SetBaseAdapter<?> mAdapter;
	private Class<?> mItemClass;
	
	public UpdateItemActivityEventHandler(SetBaseAdapter<?> adapter, Class<?> itemClass){
		mAdapter = adapter;
		mItemClass = itemClass;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		if(event.isSuccess()){
			Object item = event.findReturnParam(mItemClass);
			if(item != null){
				int pos = mAdapter.getAllItem().indexOf(item);
				if(pos >= 0){
					((SetBaseAdapter)mAdapter).getAllItem().set(pos, item);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}

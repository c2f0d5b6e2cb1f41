/*
 * Wraps each row in a FrameLayout and lets callers collapse or reopen rows by item, using the
 * item's hashCode as its id. hideItem and showItem update the set of hidden ids and, if a row
 * currently shows that item, animate it. getView applies that set to every row it binds, giving
 * height 0 to hidden items and wrap-content to the rest. The bidirectional map links each bound
 * content view to its id so the lookup works in both directions.
 */
package com.garbenor.waiqing.adapter;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.ui.ViewExpandAnimator;
import com.garbenor.waiqing.utils.WUtils;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;

public class HideableAdapterWrapperEx extends AdapterWrapper{

	private SparseIntArray	mMapHideIds = new SparseIntArray();
	private DualHashBidiMap<View, Integer> mMapViewToId = new DualHashBidiMap<View, Integer>();
	
	public HideableAdapterWrapperEx(ListAdapter wrapped) {
		super(wrapped);
	}
	
	public void hideItem(Object obj){
		final int id = obj.hashCode();
		// The id is stored even when no row shows the item, so the next getView for that item
		// collapses it without animation.
		mMapHideIds.put(id,id);
		
		View v = mMapViewToId.getKey(id);
		if(v != null){
			new ViewExpandAnimator(v)
				.setToHeightFromLayoutParams(0)
				.setDuration(200)
				.start();
		}
	}
	
	public void showItem(Object obj){
		final int id = obj.hashCode();
		mMapHideIds.delete(id);
		
		View v = mMapViewToId.getKey(id);
		if(v != null){
			new ViewExpandAnimator(v)
				.setToMeasureHeight(XApplication.getScreenWidth())
				.setWrapContentOnAnimEnd()
				.setDuration(200)
				.start();
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = new FrameLayout(parent.getContext());
		}
		
		FrameLayout fl = (FrameLayout) convertView;
		View v;
		if(fl.getChildCount() <= 0){
			v = super.getView(position, null, fl);
			fl.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		}else{
			v = super.getView(position, fl.getChildAt(0), fl);
		}
		
		final Object obj = getItem(position);
		final int id = obj.hashCode();
		
		if(mMapHideIds.indexOfKey(id) >= 0){
			WUtils.setViewLayoutParamsHeight(v, 0);
		}else{
			WUtils.setViewLayoutParamsHeight(v, FrameLayout.LayoutParams.WRAP_CONTENT);
		}
		
		// Dropping the id's earlier view first keeps getKey(id) pointing at the view that now
		// shows the item.
		mMapViewToId.removeValue(id);
		mMapViewToId.put(v, id);
		
		return convertView;
	}

}

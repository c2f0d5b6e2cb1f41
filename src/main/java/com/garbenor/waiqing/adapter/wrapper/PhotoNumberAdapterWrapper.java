/*
 * Wraps each cell of a photo adapter in a FrameLayout with a dark caption strip along its bottom
 * edge. The strip is shown only on the first cell, labelled with the wrapped adapter's full item
 * count. An optional limit caps how many cells are shown without changing that label, so 9 photos
 * with a limit of 3 give 3 cells, the first of which still reports 9.
 */
package com.garbenor.waiqing.adapter.wrapper;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class PhotoNumberAdapterWrapper extends AdapterWrapper{
	
	/**
	 * 0 or a negative value means no limit.
	 */
	private int mLimitShowCount;

	public PhotoNumberAdapterWrapper(ListAdapter adapter) {
		super(adapter);
	}
	
	public PhotoNumberAdapterWrapper setLimitShowCount(int count){
		mLimitShowCount = count;
		return this;
	}
	
	@Override
	public int getCount() {
		int count = super.getCount();
		if(mLimitShowCount > 0){
			count = Math.min(mLimitShowCount, count);
		}
		return count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			FrameLayout layout = new FrameLayout(parent.getContext());
			convertView = layout;
			TextView tv = new TextView(parent.getContext());
			tv.setId(R.id.tvNum);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
			tv.setTextColor(0xffffffff);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundColor(0xbb000000);
			tv.setPadding(0, WUtils.dipToPixel(2), 0, WUtils.dipToPixel(2));
			layout.addView(tv,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM));
		}
		
		FrameLayout layout = (FrameLayout) convertView;
		TextView tv = (TextView) layout.findViewById(R.id.tvNum);
		// When only the caption is present, the wrapped view is created and inserted at index 0,
		// beneath the caption; otherwise the existing child is passed back to the wrapped adapter
		// to rebind, and its return value is not used.
		if(layout.getChildCount() <= 1){
			layout.addView(super.getView(position, null, layout),0,
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
		}else{
			super.getView(position, layout.getChildAt(0), layout);
		}
		if(position == 0){
			tv.setVisibility(View.VISIBLE);
			tv.setText(WUtils.getString(R.string.photo_num, super.getCount()));
		}else{
			tv.setVisibility(View.GONE);
		}
		return convertView;
	}
}

/*
 * Shows at most a set number of the wrapped adapter's items and overlays a label with the total
 * item count on the bottom of the first row. Each row is a FrameLayout. The label TextView is
 * added first and the wrapped row is then inserted beneath it at index 0, so the label draws on
 * top.
 */
package com.garbenor.waiqing.adapter;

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

	private int mLimitShowCount;
	
	public PhotoNumberAdapterWrapper(ListAdapter wrapped) {
		super(wrapped);
	}
	
	public PhotoNumberAdapterWrapper setLimitShowCount(int limit){
		mLimitShowCount = limit;
		return this;
	}
	
	@Override
	public int getCount() {
		int realCount = super.getCount();
		// A limit of 0 or less means no cap; with a limit of 3 and 5 items, 3 rows are shown.
		if(mLimitShowCount > 0){
			realCount = Math.min(mLimitShowCount, realCount);
		}
		return realCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			FrameLayout fl = new FrameLayout(parent.getContext());
			TextView tv = new TextView(parent.getContext());
			tv.setId(R.id.tvNum);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setTextColor(0xffffffff);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundColor(0xbb000000);
			tv.setPadding(0, WUtils.dipToPixel(2), 0, WUtils.dipToPixel(2));
			fl.addView(tv, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, 
					FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM));
			convertView = fl;
		}
		FrameLayout fl = (FrameLayout) convertView;
		TextView tv = (TextView) fl.findViewById(R.id.tvNum);
		if(fl.getChildCount() <= 1){
			View v = super.getView(position, null, fl);
			fl.addView(v, 0, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		}else{
			super.getView(position, fl.getChildAt(0), fl);
		}
		
		if(position == 0){
			tv.setVisibility(View.VISIBLE);
			// The label uses the wrapped count, not the capped one, so 5 items with a limit of 3
			// still report 5.
			tv.setText(WUtils.getString(R.string.photo_num, super.getCount()));
		}else{
			tv.setVisibility(View.GONE);
		}
		return convertView;
	}

}

/*
 * Supplies the top view for AutoTopAdapterWrapper: a FrameLayout holding an ImageView with the
 * list line drawable, built once and returned unchanged whenever a convertView is passed in.
 */
package com.garbenor.waiqing.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class LineAutoTopAdapterWrapper extends AutoTopAdapterWrapper{

	public LineAutoTopAdapterWrapper(ListAdapter wrapped) {
		super(wrapped);
	}

	@Override
	public View getTopView(View convertView, ViewGroup parent) {
		if(convertView == null){
			FrameLayout fl = new FrameLayout(parent.getContext());
			// The 8 dp bottom padding leaves a gap between the line and the rows under it.
			fl.setPadding(0, 0, 0, WUtils.dipToPixel(8));
			ImageView iv = new ImageView(parent.getContext());
			iv.setBackgroundResource(R.drawable.gen_list_line);
			fl.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			convertView = fl;
		}
		return convertView;
	}

}

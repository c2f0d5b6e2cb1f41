/*
 * Supplies AutoTopAdapterWrapper's top row: a gray separator inflated from a layout, stretched to
 * full width and 10dp high.
 */
package com.garbenor.waiqing.adapter.wrapper;

import com.garbenor.waiqing.adapter.AutoTopAdapterWrapper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * The wrapped adapter's rows under a gray separator (10dp), shown while there are rows.
 */
public class GraySeperatorAutoTopAdapterWrapper extends AutoTopAdapterWrapper{

	public GraySeperatorAutoTopAdapterWrapper(ListAdapter wrapped) {
		super(wrapped);
	}

	@Override
	public View getTopView(View convertView, ViewGroup parent) {
		// Builds the separator only when no recycled view is passed in; a recycled one already has
		// these layout params.
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.seperator_list_gray);
			// The height is set here, so it is 10dp whatever the layout file says.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, WUtils.dipToPixel(10)));
		}
		return convertView;
	}
}

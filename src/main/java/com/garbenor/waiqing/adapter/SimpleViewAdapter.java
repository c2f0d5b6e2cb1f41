package com.garbenor.waiqing.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.utils.SystemUtils;

/**
 * One row made from a layout (hidden: no row). Subclasses fill it in getView.
 */
public class SimpleViewAdapter extends HideableAdapter{

	private final int mLayoutId;
	
	public SimpleViewAdapter(int layoutId){
		mLayoutId = layoutId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(), mLayoutId);
			onViewCreated(convertView);
		}
		return convertView;
	}
	
	/**
	 * The row was just made from the layout.
	 */
	protected void onViewCreated(View view){
	}
}

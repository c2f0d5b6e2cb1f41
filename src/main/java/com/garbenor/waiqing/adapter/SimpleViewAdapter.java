package com.garbenor.waiqing.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.utils.SystemUtils;

/**
 * One row made from a layout once, the same view each time (hidden: no row). Subclasses fill it in getView.
 */
public class SimpleViewAdapter extends HideableAdapter{

	private final int mLayoutId;
	
	private View mView;
	
	public SimpleViewAdapter(int layoutId){
		mLayoutId = layoutId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(mView == null){
			mView = SystemUtils.inflate(parent.getContext(), mLayoutId);
			onViewCreated(mView);
		}else if(mView.getParent() instanceof ViewGroup && mView.getParent() != parent){
			// a row built around it again (a form's row wrapper): it leaves the last one
			((ViewGroup)mView.getParent()).removeView(mView);
		}
		return mView;
	}
	
	/**
	 * The row was just made from the layout.
	 */
	protected void onViewCreated(View view){
	}
}

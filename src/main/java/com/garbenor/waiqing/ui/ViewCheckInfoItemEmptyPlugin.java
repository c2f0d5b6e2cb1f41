package com.garbenor.waiqing.ui;

import android.view.View;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.utils.WUtils;

/**
 * Keeps a form's submit view off while a required field is empty.
 */
public class ViewCheckInfoItemEmptyPlugin extends ActivityPlugin<FillActivity> implements FillActivity.CheckInfoItemEmptyEndPlugin{
	
	private View mView;
	
	public ViewCheckInfoItemEmptyPlugin(View view){
		mView = view;
	}

	@Override
	public void onHandleCheckInfoItemEmptyEnd(boolean isEmpty) {
		WUtils.setViewEnable(mView, !isEmpty);
	}
}

package com.garbenor.waiqing.ui;

import android.view.View;

import com.garbenor.waiqing.activity.fun.FillActivity;

/**
 * Enables a fill screen's submit view only while its required items are filled.
 */
public class ViewCheckInfoItemEmptyPlugin implements FillActivity.CheckInfoItemEmptyEndPlugin{

	private View mView;
	
	public ViewCheckInfoItemEmptyPlugin(View view){
		mView = view;
	}
	
	@Override
	public void onHandleCheckInfoItemEmptyEnd(boolean isEmpty) {
		mView.setEnabled(!isEmpty);
	}
}

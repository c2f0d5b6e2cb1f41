package com.garbenor.waiqing.ui.a.fieldsitem.group;

import android.view.View;

import com.garbenor.waiqing.activity.fun.FillActivity;

/**
 * A view inside a row that opens another (child) field of the form: the view's tag is that
 * field's id, and a click launches it as a click on its own row would.
 */
public class ChildFieldsItemLaunchClickListener implements View.OnClickListener{
	
	private FillActivity mActivity;
	
	public ChildFieldsItemLaunchClickListener(FillActivity activity){
		mActivity = activity;
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if(tag instanceof String){
			mActivity.requestLaunchInfoItem((String)tag, v);
		}
	}
}

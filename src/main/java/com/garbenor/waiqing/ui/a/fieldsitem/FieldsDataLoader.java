package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.activity.fun.FillActivity;

/**
 * Loads what a field needs from elsewhere (a setting, options) once the field is built on a form
 * (FieldsItem.setFieldsDataLoader). onLoadFieldsData starts the loading and ends it, at once or
 * when the answer comes, with setLoadFieldsDataEnd; the form puts its values into the fields when
 * every loader has ended.
 */
public abstract class FieldsDataLoader {
	
	protected FillActivity	mActivity;
	protected FieldsItem	mFieldsItem;
	private boolean			mLoading;
	
	public FieldsDataLoader(FillActivity activity){
		mActivity = activity;
	}
	
	void load(FieldsItem item){
		mFieldsItem = item;
		mLoading = true;
		onLoadFieldsData();
	}
	
	public abstract void onLoadFieldsData();
	
	public boolean isLoading(){
		return mLoading;
	}
	
	/**
	 * The loading has ended (whatever its outcome): the form is told.
	 */
	public void setLoadFieldsDataEnd(){
		if(mLoading){
			mLoading = false;
			mActivity.loadFieldsDataEnd(mFieldsItem);
		}
	}
}

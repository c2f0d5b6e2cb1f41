package com.garbenor.waiqing.ui.a.plan.client;

import android.widget.EditText;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

/**
 * The search bar of the plan's client chooser (its EditText, R.id.etSearch), whose key the list's
 * and the map's requests of the client event read.
 */
public class SearchBarPlugin extends ActivityPlugin<BaseActivity>{
	
	private final int mEventCode;
	
	private EditText mEditText;
	
	public SearchBarPlugin(int eventCode){
		mEventCode = eventCode;
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mEditText = (EditText) activity.findViewById(R.id.etSearch);
	}
	
	public EditText getEditText(){
		return mEditText;
	}
	
	public void cleanSearchKey(){
		mEditText.setText(null);
	}
	
	/**
	 * The search was started (by the list or the map): the keyboard goes.
	 */
	public void startSearch(){
		mEditText.clearFocus();
		WUtils.hideInputSoft(mActivity);
	}
}

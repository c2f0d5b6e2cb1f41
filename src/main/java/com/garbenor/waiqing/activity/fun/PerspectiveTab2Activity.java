/*
 * Tab activity variant that creates its sliding activity helper before the parent onCreate and
 * adds a title-bar text button using the find string. It opens the find screen for getFindClass
 * when one is returned.
 */
package com.garbenor.waiqing.activity.fun;

import android.os.Bundle;

import com.garbenor.waiqing_core.R;

public class PerspectiveTab2Activity extends PerspectiveTabActivity{
	
	public PerspectiveTab2Activity(){
		super(false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		createSlidingActivityHelper(savedInstanceState);
		super.onCreate(savedInstanceState);
		addTextButtonInTitleRight(R.string.find);
	}

	@Override
	protected void onShowFindActivity() {
		super.onShowFindActivity();
		Class<?> cls = getFindClass();
		// When getFindClass returns null, no find screen is opened.
		if(cls != null){
			showFindActivity(cls);
		}
	}
}

package com.garbenor.waiqing.activity.fun;

import android.os.Bundle;

import com.garbenor.waiqing_core.R;

/**
 * The first screen of the report functions (photo, new photo, storage, sale, returns, dates,
 * display, competitor, visit summary, livestock): the function's list under the perspective title.
 * The title's find button is there only when the function names a find screen, which it shows in
 * the sliding menu. A function without a list screen of its own (its list class is this screen)
 * shows none.
 */
public class PerspectiveTab3Activity extends PerspectiveTabActivity{

	public PerspectiveTab3Activity(){
		super(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The sliding helper is set up before super.onCreate runs.
		createSlidingActivityHelper(savedInstanceState);
		super.onCreate(savedInstanceState);
		if(getFindClass() != null){
			addTextButtonInTitleRight(R.string.find);
		}
	}

	@Override
	protected void initTab(Class<?> cls, boolean bLeaderPerspective) {
		super.initTab(cls == getClass() ? null : cls, bLeaderPerspective);
	}

	@Override
	protected void onShowFindActivity() {
		super.onShowFindActivity();
		Class<?> cls = getFindClass();
		if(cls != null){
			showFindActivity(cls);
		}
	}
}

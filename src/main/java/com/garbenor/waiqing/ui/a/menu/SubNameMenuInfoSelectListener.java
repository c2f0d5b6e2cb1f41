package com.garbenor.waiqing.ui.a.menu;

import android.widget.TextView;

/**
 * Shows the chosen entry's short name on the view the menu opens from.
 */
public class SubNameMenuInfoSelectListener implements OnMenuInfoSelectListener{

	private TextView mTextView;
	
	public SubNameMenuInfoSelectListener(TextView textView, MenuInfo initInfo){
		mTextView = textView;
		if(initInfo != null){
			onMenuInfoSelected(initInfo);
		}
	}
	
	@Override
	public void onMenuInfoSelected(MenuInfo info) {
		mTextView.setText(info.getSubName());
	}
}

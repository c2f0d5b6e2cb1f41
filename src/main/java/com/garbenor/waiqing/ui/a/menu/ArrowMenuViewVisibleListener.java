package com.garbenor.waiqing.ui.a.menu;

import android.widget.TextView;

import com.garbenor.waiqing_core.R;

/**
 * The arrow after the text the menu opens from points up while the menu shows, down otherwise.
 */
public class ArrowMenuViewVisibleListener implements TitleMenuViewShower.MenuViewVisibleListener{

	private TextView mTextView;
	
	public ArrowMenuViewVisibleListener(TextView textView){
		mTextView = textView;
		onMenuViewVisibleChanged(false);
	}
	
	@Override
	public void onMenuViewVisibleChanged(boolean visible) {
		mTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 
				visible ? R.drawable.nav_drop_up : R.drawable.nav_drop_down, 0);
	}
}

package com.garbenor.waiqing.baseui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.core.BaseScreen;
import com.garbenor.utils.SystemUtils;

/**
 * The app's look of a screen's title parts.
 */
public class WQScreen {

	/**
	 * Marks a screen that keeps its own title in offline mode.
	 */
	public static interface OfflineKeepTitle{
	}

	/**
	 * Gives a text button of the title's right side a button background (with dark text on it),
	 * set off from the title's edge.
	 */
	public static void setTitleRightTextButtonBg(View button, BaseScreen screen, int backgroundResId){
		button.setBackgroundResource(backgroundResId);
		if(button instanceof TextView){
			((TextView) button).setTextColor(0xff333333);
		}
		ViewGroup.LayoutParams lp = button.getLayoutParams();
		if(lp instanceof ViewGroup.MarginLayoutParams){
			int margin = SystemUtils.dipToPixel(button.getContext(), 8);
			((ViewGroup.MarginLayoutParams) lp).setMargins(margin, margin, margin, margin);
			button.setLayoutParams(lp);
		}
	}
}

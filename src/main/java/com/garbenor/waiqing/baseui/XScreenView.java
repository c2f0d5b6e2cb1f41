package com.garbenor.waiqing.baseui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical screen whose content fills the space above a bar of bottom views that stays fixed at
 * the foot of the screen. Children added the usual way go above the bar.
 */
public class XScreenView extends LinearLayout {

	private LinearLayout mBottomBar;

	public XScreenView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public XScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void addBottomView(View v, int index, XScreenLayoutParams params) {
		if (mBottomBar == null) {
			mBottomBar = new LinearLayout(getContext());
			mBottomBar.setOrientation(VERTICAL);
			super.addView(mBottomBar, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		mBottomBar.addView(v, Math.min(index, mBottomBar.getChildCount()), params);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mBottomBar != null && (index < 0 || index > indexOfChild(mBottomBar))) {
			index = indexOfChild(mBottomBar);
		}
		if (params instanceof LayoutParams && ((LayoutParams) params).height == LayoutParams.MATCH_PARENT) {
			// A full-height content view takes what the bottom bar leaves.
			LayoutParams lp = new LayoutParams((LayoutParams) params);
			lp.height = 0;
			lp.weight = 1;
			params = lp;
		}
		super.addView(child, index, params);
	}

	public static class XScreenLayoutParams extends LinearLayout.LayoutParams {
		public XScreenLayoutParams(int width, int height) {
			super(width, height);
		}
	}
}

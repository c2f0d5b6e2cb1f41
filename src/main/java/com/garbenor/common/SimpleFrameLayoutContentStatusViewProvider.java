package com.garbenor.common;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.garbenor.core.SimpleContentStatusViewProvider;

/**
 * Shows the fail and no-result views inside the given FrameLayout instead of over the whole
 * screen.
 */
public class SimpleFrameLayoutContentStatusViewProvider extends SimpleContentStatusViewProvider {

	private final FrameLayout mFrameLayout;

	public SimpleFrameLayoutContentStatusViewProvider(FrameLayout frameLayout) {
		super((Activity) frameLayout.getContext());
		mFrameLayout = frameLayout;
	}

	@Override
	public void addContentView(View view, FrameLayout.LayoutParams lp) {
		mFrameLayout.addView(view, lp);
	}
}

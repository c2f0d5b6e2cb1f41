package com.garbenor.waiqing.ui;

import android.view.View;

/**
 * Places a view built by a plugin into the screen.
 */
public interface ViewParentProvider {
	public void onAddView(View v);
}

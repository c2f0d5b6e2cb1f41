/*
 * Hands the list one blank view, full width and of the constructor's height, in the set color;
 * HideableAdapter's count takes the row away while hidden.
 */
package com.garbenor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * A single empty row of a fixed height (px), used as a gap between sections.
 */
public class BlankAdapter extends HideableAdapter {

	private int mHeight;

	private int mBackgroundColor;

	public BlankAdapter(int height) {
		mHeight = height;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
		notifyDataSetChanged();
	}

	@Override
	public boolean isEnabled(int position) {
		// Not enabled, so the gap takes no clicks.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = new View(parent.getContext());
		}
		v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mHeight));
		// Set on each call, so a reused view gets a color changed later.
		v.setBackgroundColor(mBackgroundColor);
		return v;
	}
}

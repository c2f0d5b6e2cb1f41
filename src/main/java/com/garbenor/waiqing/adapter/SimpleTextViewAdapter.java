package com.garbenor.waiqing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A list section of one text row (a tip or a header); the caller styles the TextView. The row
 * is not clickable.
 */
public class SimpleTextViewAdapter extends BaseAdapter {

	private final TextView mTextView;

	public SimpleTextViewAdapter(Context context) {
		mTextView = new TextView(context);
		mTextView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public TextView getTextView() {
		return mTextView;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return mTextView.getText();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mTextView;
	}
}

/*
 * Puts one title row in front of a wrapped grid adapter, so each position after 0 is passed on to
 * the wrapped adapter minus one.
 */
package com.garbenor.waiqing.ui.task;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.waiqing.utils.WUtils;

/**
 * A group of a task's people: a title row (the group's name, with an arrow when the group can be
 * changed) above the people's grid.
 */
public class WorkerGroupAdapter extends AdapterWrapper {

	private Context mContext;
	private boolean mShowArrow;
	private String mName;

	public WorkerGroupAdapter(Context context, ListAdapter grid, boolean showArrow, String name) {
		super(grid);
		mContext = context;
		mShowArrow = showArrow;
		mName = name;
	}

	@Override
	public int getCount() {
		return 1 + super.getCount();
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? mName : super.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in this list, not the ids of the wrapped adapter.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// The title's type equals the wrapped type count, one past its highest type: with grid
		// types 0 and 1, the title is type 2, which getViewTypeCount makes room for.
		return position == 0 ? super.getViewTypeCount() : super.getItemViewType(position - 1);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// The title row is disabled when no arrow is shown.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position == 0 ? mShowArrow : super.isEnabled(position - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			// A recycled view is reused only if it is a TextView; otherwise a new one is made.
			TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
			int padding = WUtils.dipToPixel(12);
			tv.setPadding(padding, padding, padding, 0);
			tv.setText(mName);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, mShowArrow ? R.drawable.gen2_arrow_gray : 0, 0);
			return tv;
		}
		return super.getView(position - 1, convertView, parent);
	}
}

package com.garbenor.adapter;

import android.widget.BaseAdapter;

/**
 * An adapter of one row that can be hidden (then it has no rows). Subclasses give the row's view.
 */
public abstract class HideableAdapter extends BaseAdapter implements Hideable {

	private boolean mIsShow = true;

	@Override
	public int getCount() {
		return mIsShow ? 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Notifies only when the state changes.
	 */
	@Override
	public void setIsShow(boolean show) {
		if (mIsShow != show) {
			mIsShow = show;
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean isShow() {
		return mIsShow;
	}
}

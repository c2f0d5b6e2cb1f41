package com.garbenor.adapter;

/**
 * A SetBaseAdapter that can be hidden: then it has no rows, whatever items it holds.
 */
public abstract class HideableSetAdapter<T> extends SetBaseAdapter<T> implements Hideable {

	private boolean mIsShow = true;

	@Override
	public int getCount() {
		return mIsShow ? super.getCount() : 0;
	}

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

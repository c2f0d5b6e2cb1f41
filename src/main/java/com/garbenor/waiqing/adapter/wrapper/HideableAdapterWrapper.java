/*
 * Lets a list section be hidden or shown without changing its data.
 */
package com.garbenor.waiqing.adapter.wrapper;

import android.widget.ListAdapter;

import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.adapter.Hideable;

/**
 * Shows the wrapped adapter's rows, or none while it is hidden.
 */
public class HideableAdapterWrapper extends AdapterWrapper implements Hideable{

	private boolean mIsShow = true;
	
	public HideableAdapterWrapper(ListAdapter wrapped) {
		super(wrapped);
	}

	@Override
	public int getCount() {
		// While hidden, the count is 0, so the list asks the wrapped adapter for no rows.
		return mIsShow ? super.getCount() : 0;
	}
	
	@Override
	public void setIsShow(boolean show) {
		// Observers are told only of a real change, so repeated calls with the same value don't
		// redraw the list.
		if(mIsShow != show){
			mIsShow = show;
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean isShow() {
		return mIsShow;
	}
}

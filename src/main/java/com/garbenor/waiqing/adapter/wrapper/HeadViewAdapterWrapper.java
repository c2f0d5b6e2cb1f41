package com.garbenor.waiqing.adapter.wrapper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.garbenor.waiqing.adapter.AutoTopAdapterWrapper;

/**
 * The wrapped adapter's rows under a head row (getTopView), shown whether or not there are rows.
 * The head row is not clickable.
 */
public abstract class HeadViewAdapterWrapper extends AutoTopAdapterWrapper{

	public HeadViewAdapterWrapper(ListAdapter wrapped) {
		super(wrapped);
	}
	
	@Override
	public int getCount() {
		return getWrappedAdapter().getCount() + 1;
	}
}

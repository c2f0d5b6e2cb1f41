package com.garbenor.im.ui.simpleimpl;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * Told when a view inside one of an adapter's items is clicked: the adapter, the item, the
 * clicked view's id (or the item's position) and the view.
 */
public interface OnChildViewClickListener {
	public void onChildViewClicked(BaseAdapter adapter, Object item, int id, View view);
}

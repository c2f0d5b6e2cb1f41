/*
 * Shifts every wrapped position down by one to make room for a header at position 0. Each override
 * maps position p to wrapped position p - 1, while position 0 answers with null, id -1, an extra
 * view type and getTopView. Example: 3 wrapped rows give 4 rows, and position 2 is wrapped row 1.
 */
package com.garbenor.waiqing.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.garbenor.adapter.AdapterWrapper;

/**
 * The wrapped adapter's rows with a top row above them (getTopView), shown only while the
 * wrapped adapter has rows. The top row is not clickable.
 */
public abstract class AutoTopAdapterWrapper extends AdapterWrapper{

	public AutoTopAdapterWrapper(ListAdapter wrapped) {
		super(wrapped);
	}
	
	public abstract View getTopView(View convertView, ViewGroup parent);
	
	private boolean hasTop(){
		return super.getCount() > 0;
	}
	
	@Override
	public int getCount() {
		// With no wrapped rows the header is dropped too, so the list is empty rather than a lone
		// header.
		return hasTop() ? super.getCount() + 1 : 0;
	}
	
	@Override
	public Object getItem(int position) {
		return position == 0 ? null : super.getItem(position - 1);
	}
	
	@Override
	public long getItemId(int position) {
		return position == 0 ? -1 : super.getItemId(position - 1);
	}
	
	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		if(position == 0){
			// The header's type is the first index past the wrapped types, which getViewTypeCount
			// makes room for.
			return super.getViewTypeCount();
		}
		return super.getItemViewType(position - 1);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return position != 0 && super.isEnabled(position - 1);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(position == 0){
			return getTopView(convertView, parent);
		}
		return super.getView(position - 1, convertView, parent);
	}
}

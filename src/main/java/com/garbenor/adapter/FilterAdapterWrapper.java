package com.garbenor.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows only the wrapped adapter's items that every added ItemFilter keeps. The shown positions
 * are worked out again whenever the wrapped adapter changes or notifyFilterChanged is called.
 */
public class FilterAdapterWrapper extends AdapterWrapper {

	public static interface ItemFilter {
		/**
		 * Whether the item stays shown.
		 */
		public boolean isKeep(Object item);
	}

	private final List<ItemFilter> mFilters = new ArrayList<ItemFilter>();

	/**
	 * The wrapped positions shown, in order.
	 */
	private final List<Integer> mPositions = new ArrayList<Integer>();

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyFilterChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public FilterAdapterWrapper(ListAdapter wrapped) {
		super(wrapped);
		wrapped.registerDataSetObserver(mObserver);
		filter();
	}

	public void addItemFilter(ItemFilter filter) {
		mFilters.add(filter);
		notifyFilterChanged();
	}

	/**
	 * Filters the wrapped items again and notifies the list.
	 */
	public void notifyFilterChanged() {
		filter();
		notifyDataSetChanged();
	}

	private void filter() {
		mPositions.clear();
		int count = mWrappedAdapter.getCount();
		for (int i = 0; i < count; i++) {
			Object item = mWrappedAdapter.getItem(i);
			boolean keep = true;
			for (ItemFilter f : mFilters) {
				if (!f.isKeep(item)) {
					keep = false;
					break;
				}
			}
			if (keep) {
				mPositions.add(i);
			}
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// wrapped changes come here through mObserver, after the filter has run again
		superRegisterDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		superUnregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return mPositions.size();
	}

	@Override
	public Object getItem(int position) {
		return mWrappedAdapter.getItem(mPositions.get(position));
	}

	@Override
	public long getItemId(int position) {
		return mWrappedAdapter.getItemId(mPositions.get(position));
	}

	@Override
	public int getItemViewType(int position) {
		return mWrappedAdapter.getItemViewType(mPositions.get(position));
	}

	@Override
	public boolean isEnabled(int position) {
		return mWrappedAdapter.isEnabled(mPositions.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mWrappedAdapter.getView(mPositions.get(position), convertView, parent);
	}
}

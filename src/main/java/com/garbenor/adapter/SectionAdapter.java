/*
 * Finds the section for a list position by walking the sections in order, subtracting each one's
 * count until the position falls inside one; items, enabled state, views and view types all use
 * this walk. One shared observer is registered on every added section and passes changes and
 * invalidations on to this adapter's observers.
 */
package com.garbenor.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several adapters one after the other as one list. A change in any section notifies this
 * adapter's observers; view types of the sections are kept apart. While hidden it has no rows.
 */
public class SectionAdapter extends BaseAdapter implements Hideable {

	private final List<BaseAdapter> mSections = new ArrayList<BaseAdapter>();

	private boolean mIsShow = true;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addSection(BaseAdapter adapter) {
		mSections.add(adapter);
		adapter.registerDataSetObserver(mObserver);
		notifyDataSetChanged();
	}

	/**
	 * The sections in their order (the live list: reordering it reorders the rows).
	 */
	public List<BaseAdapter> getAllSectionAdapter() {
		return mSections;
	}

	@Override
	public int getCount() {
		if (!mIsShow) {
			// Hidden: the list sees no rows, though the sections keep their items.
			return 0;
		}
		int count = 0;
		for (BaseAdapter a : mSections) {
			count += a.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		for (BaseAdapter a : mSections) {
			int count = a.getCount();
			if (position < count) {
				return a.getItem(position);
			}
			// Example: with sections of 3 and 5 rows, position 4 is past the first (4 >= 3) and
			// becomes position 1 of the second.
			position -= count;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the list position, so ids shift when earlier rows are added or removed.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (BaseAdapter a : mSections) {
			count += a.getViewTypeCount();
		}
		// Kept at least 1, as a list rejects a type count below 1; with no sections this gives 1.
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		for (BaseAdapter a : mSections) {
			int count = a.getCount();
			if (position < count) {
				int type = a.getItemViewType(position);
				// Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted. Example:
				// with sections of 2 and 3 types, the second section's type 1 becomes 2 + 1 = 3.
				return type < 0 ? type : typeOffset + type;
			}
			position -= count;
			typeOffset += a.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (BaseAdapter a : mSections) {
			int count = a.getCount();
			if (position < count) {
				return a.isEnabled(position);
			}
			position -= count;
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (BaseAdapter a : mSections) {
			int count = a.getCount();
			if (position < count) {
				return a.getView(position, convertView, parent);
			}
			position -= count;
		}
		return null;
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

package com.garbenor.waiqing.adapter.wrapper;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.core.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the wrapped adapter's items rearranged under section rows: each time the wrapped data
 * changes, onProcessInBackground computes the rows (a list of WrapItem: a section, or an item with
 * its position in the wrapped adapter). Section rows are drawn by getSectionView, item rows by the
 * wrapped adapter; getItem gives the section or the wrapped item.
 */
public abstract class CalculateSectionAdapterWrapper<T extends CalculateSectionAdapterWrapper.CalculateInfo> extends AdapterWrapper {

	/** A section of the rows. */
	public interface CalculateInfo {
	}

	public static class WrapItem {
		public Object item;
		public int position = -1;

		public WrapItem(Object item, int position) {
			this.item = item;
			this.position = position;
		}

		public WrapItem(CalculateInfo section) {
			this.item = section;
		}

		public boolean isSection() {
			return position < 0;
		}
	}

	protected BaseActivity mActivity;
	private List<WrapItem> mItems = new ArrayList<WrapItem>();

	public CalculateSectionAdapterWrapper(BaseActivity activity, ListAdapter adapter) {
		super(adapter);
		mActivity = activity;
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				calculate();
			}

			@Override
			public void onInvalidated() {
				calculate();
			}
		});
		calculate();
	}

	protected abstract View getSectionView(T section, int position, View convertView, ViewGroup parent);

	/**
	 * The rows (List of WrapItem) for the wrapped adapter's current items.
	 */
	protected abstract Object onProcessInBackground();

	@SuppressWarnings("unchecked")
	private void calculate() {
		Object result = onProcessInBackground();
		mItems = result == null ? new ArrayList<WrapItem>() : (List<WrapItem>) result;
		notifyDataSetChanged();
	}

	protected int superGetCount() {
		return mWrappedAdapter.getCount();
	}

	protected Object superGetItem(int position) {
		return mWrappedAdapter.getItem(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		superRegisterDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		superUnregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position).item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getViewTypeCount() {
		return mWrappedAdapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		WrapItem wi = mItems.get(position);
		return wi.isSection() ? mWrappedAdapter.getViewTypeCount() : mWrappedAdapter.getItemViewType(wi.position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		WrapItem wi = mItems.get(position);
		return !wi.isSection() && mWrappedAdapter.isEnabled(wi.position);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WrapItem wi = mItems.get(position);
		if (wi.isSection()) {
			return getSectionView((T) wi.item, position, convertView, parent);
		}
		return mWrappedAdapter.getView(wi.position, convertView, parent);
	}
}

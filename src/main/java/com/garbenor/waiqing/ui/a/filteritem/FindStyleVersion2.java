/*
 * FindStyle is extended in two ways. onInitFindBundle, which the base default shower calls before
 * showing the find screen, adds "find_use_settings" false when settings are switched off.
 * onCreateHeadAdapter replaces the base header and options section with
 * FilterHeaderBottomLineAdapterWrapper, so the header and options form a single adapter.
 */
package com.garbenor.waiqing.ui.a.filteritem;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.InfoItemAdapter;

/**
 * The find style of the newer screens: each item's header has a line under it, and the find
 * settings (item order and visibility) may be switched off for the function.
 */
public class FindStyleVersion2 extends FindStyle{
	
	/**
	 * Defaults to true. The key is written only when this is false, so by default the bundle
	 * carries nothing for it.
	 */
	private boolean mIsUseSettings = true;
	
	/**
	 * Returns this for chaining. The value is read only when the find bundle is built, so it must
	 * be set before the shower runs.
	 */
	public FindStyleVersion2 setIsUseSettings(boolean use){
		mIsUseSettings = use;
		return this;
	}
	
	@Override
	protected void onInitFindBundle(Bundle bundle) {
		super.onInitFindBundle(bundle);
		if(!mIsUseSettings){
			bundle.putBoolean("find_use_settings", false);
		}
	}
	
	@Override
	public BaseAdapter onCreateHeadAdapter(InfoItemAdapter adapter, BaseActivity activity, FilterItem filterItem) {
		// The activity is not used; the options adapter is wrapped as a plain ListAdapter.
		return new FilterHeaderBottomLineAdapterWrapper(adapter, filterItem);
	}

	/**
	 * Puts the filter's name, with a line under it, before the wrapped options; the header is
	 * left out while the options are hidden (none).
	 */
	public static class FilterHeaderBottomLineAdapterWrapper extends BaseAdapter{
		
		private ListAdapter mAdapter;
		private FilterItem	mFilterItem;
		
		public FilterHeaderBottomLineAdapterWrapper(ListAdapter adapter, FilterItem filterItem){
			mAdapter = adapter;
			mFilterItem = filterItem;
			// Forwards the options adapter's changes, so the list asks for the count again, for
			// example when options appear or go away and the header must follow.
			mAdapter.registerDataSetObserver(new android.database.DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}
				
				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}
		
		private boolean hasHeader(){
			// The header counts only while there are options, so an empty item shows no lone
			// header.
			return mAdapter.getCount() > 0;
		}

		@Override
		public int getCount() {
			// For example, 3 options give 4 rows: the header at 0 and the options at 1 to 3, each
			// shifted by one.
			return hasHeader() ? mAdapter.getCount() + 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? mFilterItem : mAdapter.getItem(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount() + 1;
		}
		
		@Override
		public int getItemViewType(int position) {
			if(position == 0){
				// The header's type is the wrapped adapter's type count, one past its own types 0
				// to n-1. With 2 wrapped types, the header is type 2 out of 3, so a header view is
				// never recycled into an option.
				return mAdapter.getViewTypeCount();
			}
			return mAdapter.getItemViewType(position - 1);
		}
		
		@Override
		public boolean isEnabled(int position) {
			// The header row can't be clicked.
			return position > 0 && mAdapter.isEnabled(position - 1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(position > 0){
				return mAdapter.getView(position - 1, convertView, parent);
			}
			// The header is rebuilt on each call and the recycled view is ignored; the 1 px line
			// is sized in pixels.
			LinearLayout ll = new LinearLayout(parent.getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			TextView tv = new TextView(parent.getContext());
			int padding = SystemUtils.dipToPixel(parent.getContext(), 12);
			tv.setPadding(padding, padding, padding, padding / 2);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(0xFF333333);
			tv.setText(mFilterItem.getName());
			ll.addView(tv);
			View line = new View(parent.getContext());
			line.setBackgroundColor(0xFFE5E5E5);
			ll.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			return ll;
		}
	}
}

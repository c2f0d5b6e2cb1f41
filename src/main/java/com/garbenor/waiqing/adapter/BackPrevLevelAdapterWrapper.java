/*
 * Optionally puts a clickable "back to previous level" text row in front of a wrapped ListAdapter,
 * shifting each wrapped position down by one while it is shown. The header gets its own view type,
 * numbered just past the wrapped types. Because of that, only the header's TextView is recycled
 * for position 0. Its clicks go to the listener given to the constructor.
 */
package com.garbenor.waiqing.adapter;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class BackPrevLevelAdapterWrapper extends AdapterWrapper{

	private boolean mShowBackPrevView;
	
	private View.OnClickListener mListener;
	
	public BackPrevLevelAdapterWrapper(ListAdapter wrapped,View.OnClickListener listener) {
		super(wrapped);
		this.mListener = listener;
	}
	
	public void setShowBackPrevView(boolean bShow){
		// Notifies only on an actual change, since the count and every position shift when the
		// flag flips.
		if(mShowBackPrevView != bShow){
			mShowBackPrevView = bShow;
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		return mShowBackPrevView ? super.getCount() + 1 : super.getCount();
	}
	
	@Override
	public int getViewTypeCount() {
		// One extra type is reported even while the header is hidden, so the type count is the
		// same either way.
		return super.getViewTypeCount() + 1;
	}
	
	@Override
	public Object getItem(int position) {
		// The header row has no item, so position 0 yields null while it is shown.
		return mShowBackPrevView ? position == 0 ? null : super.getItem(position - 1) : super.getItem(position);
	}
	
	@Override
	public int getItemViewType(int position) {
		return mShowBackPrevView ? position == 0 ? super.getViewTypeCount() : super.getItemViewType(position - 1) : super.getItemViewType(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if(mShowBackPrevView){
			if(position == 0){
				// A recycled view here is always an earlier header, so it is reused without being
				// styled again.
				if(convertView == null){
					TextView tv = new TextView(parent.getContext());
					SystemUtils.setTextColorResId(tv, R.color.gray);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv.setCompoundDrawablePadding(WUtils.dipToPixel(1));
					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen_organization_back, 0, 0, 0);
					tv.setMinHeight(WUtils.dipToPixel(60));
					tv.setGravity(Gravity.CENTER_VERTICAL);
					tv.setOnClickListener(mListener);
					tv.setText(R.string.back_prev_level);
					tv.setBackgroundResource(R.drawable.selector_list_item_bg);
					SystemUtils.setPaddingLeft(tv, WUtils.dipToPixel(8));
					convertView = tv;
				}
				view = convertView;
			}else{
				view = super.getView(position - 1, convertView, parent);
			}
		}else{
			view = super.getView(position, convertView, parent);
		}
		return view;
	}
}

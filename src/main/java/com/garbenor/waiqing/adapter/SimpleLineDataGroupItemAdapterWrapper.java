/*
 * Wraps each row in a vertical LinearLayout with three children: the wrapped row at index 0, a
 * dotted line with 12 dp side margins at index 1, and a 10 dp gray separator at index 2. A
 * DataGroupSeperatorProvider decides for each position which of the two dividers shows. An
 * optional BackgroundProvider replaces the default row backgrounds for each case. Rows that take
 * the gray separator get the padding captured from the first such content view.
 */
package com.garbenor.waiqing.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.DottedLineView;
import com.garbenor.waiqing_core.R;

public class SimpleLineDataGroupItemAdapterWrapper extends AdapterWrapper{

	private DataGroupSeperatorProvider mSeperatorProvider;
	private int mPaddingLeft = -1,mPaddingTop,mPaddingRight,mPaddingBottom;
	private BackgroundProvider mBackgroundProvider;
	
	public SimpleLineDataGroupItemAdapterWrapper(ListAdapter wrapped,DataGroupSeperatorProvider provider) {
		super(wrapped);
		mSeperatorProvider = provider;
	}
	
	public SimpleLineDataGroupItemAdapterWrapper(ListAdapter wrapped) {
		this(wrapped,new SimpleDataGroupSeperatorProvider(wrapped));
	}
	
	public SimpleLineDataGroupItemAdapterWrapper setBackgroundProvider(BackgroundProvider provider){
		mBackgroundProvider = provider;
		return this;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			LinearLayout ll = new LinearLayout(parent.getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			DottedLineView dlv = new DottedLineView(parent.getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = WUtils.dipToPixel(12);
			lp.rightMargin = WUtils.dipToPixel(12);
			ll.addView(dlv, lp);
			
			View grayView = SystemUtils.inflate(parent.getContext(), R.layout.seperator_list_gray);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,  WUtils.dipToPixel(10));
			ll.addView(grayView, lp1);
			convertView = ll;
		}
		LinearLayout ll = (LinearLayout) convertView;
		View v;
		// Fewer than three children means only the two dividers exist, so the content view is
		// built and put first.
		if(ll.getChildCount() < 3){
			v = super.getView(position, null, ll);
			ll.addView(v,0,new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		}else{
			v = super.getView(position, ll.getChildAt(0), ll);
		}
		if(mSeperatorProvider.showSeperator(position)){
			// -1 means the padding is not yet captured; it is read from the first row that shows
			// the separator and then reapplied to each such row.
			if(mPaddingLeft == -1){
				mPaddingLeft = v.getPaddingLeft();
				mPaddingTop = v.getPaddingTop();
				mPaddingRight = v.getPaddingRight();
				mPaddingBottom = v.getPaddingBottom();
			}
			if(mBackgroundProvider == null){
				v.setBackgroundResource(R.drawable.selector_list_item_bg);
			}else{
				mBackgroundProvider.onSetBackgroundSeperatorVisible(v);
			}
			v.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
			// The two dividers never show together: a separator row hides the dotted line and
			// shows the gray block, and the else branch does the reverse.
			ll.getChildAt(1).setVisibility(View.GONE);
			ll.getChildAt(2).setVisibility(View.VISIBLE);
		}else{
			if(mBackgroundProvider == null){
				v.setBackgroundResource(R.drawable.selector_list_item_no_separator);
			}else{
				mBackgroundProvider.onSetBackgroundSeperatorGone(v);
			}
			ll.getChildAt(1).setVisibility(View.VISIBLE);
			ll.getChildAt(2).setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Returns true where the row at that position should end with the gray separator instead of
	 * the dotted line.
	 */
	public static interface DataGroupSeperatorProvider{
		public boolean showSeperator(int position);
	}
	
	public static interface BackgroundProvider{
		public void onSetBackgroundSeperatorVisible(View view);
		public void onSetBackgroundSeperatorGone(View view);
	}
	
	/**
	 * Default provider: shows the gray separator only after the wrapped adapter's last item, so
	 * with 5 items only position 4 gets it.
	 */
	public static class SimpleDataGroupSeperatorProvider implements DataGroupSeperatorProvider{

		ListAdapter mAdapterWrapper;
		
		public SimpleDataGroupSeperatorProvider(ListAdapter adaperWrapper){
			mAdapterWrapper = adaperWrapper;
		}
		@Override
		public boolean showSeperator(int position) {
			return position == mAdapterWrapper.getCount() - 1;
		}
		
	}
	
	/**
	 * Gives rows the gen_list_withe drawable when the separator shows and opaque white otherwise.
	 */
	public static class NoPressStateBackgroundProvider implements BackgroundProvider{
		@Override
		public void onSetBackgroundSeperatorVisible(View v) {
			v.setBackgroundResource(R.drawable.gen_list_withe);
		}
		@Override
		public void onSetBackgroundSeperatorGone(View v) {
			v.setBackgroundColor(0xffffffff);
		}
		
	}
	
}

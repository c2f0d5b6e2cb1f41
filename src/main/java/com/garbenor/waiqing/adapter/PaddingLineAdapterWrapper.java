/*
 * Wraps each row in a vertical LinearLayout that holds the wrapped row at index 0 and a divider
 * line at index 1, with a left and right inset that defaults to 12 dp on each side. The inset goes
 * on the whole container, or only on the line after setJustLinePadding(true). That choice is
 * applied when a container is created, so the setters should run before rows are built. For each
 * row, getView decides whether the line shows and, in the last-line mode, which background the
 * container gets.
 */
package com.garbenor.waiqing.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class PaddingLineAdapterWrapper extends AdapterWrapper{
	
	private boolean mLastLineNoPadding = false;
	private boolean mHideLastLine = true;
	private int mPaddingLeft,mPaddingRight;
	private boolean mJustLinePadding;
	
	public PaddingLineAdapterWrapper(ListAdapter wrapped) {
		this(wrapped,WUtils.dipToPixel(12));
	}
	
	public PaddingLineAdapterWrapper(ListAdapter wrapped,int paddingLeft) {
		super(wrapped);
		mPaddingLeft = paddingLeft;
		mPaddingRight = paddingLeft;
	}
	
	public PaddingLineAdapterWrapper setHideLastLine(boolean bHide){
		mHideLastLine = bHide;
		return this;
	}
	
	public PaddingLineAdapterWrapper setLastLineOnPadding(boolean lastLinePadding){
		mLastLineNoPadding = lastLinePadding;
		return this;
	}
	
	public PaddingLineAdapterWrapper setJustLinePadding(boolean justLinePadding){
		mJustLinePadding = justLinePadding;
		return this;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			LinearLayout ll = new LinearLayout(parent.getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundResource(R.drawable.selector_list_item_no_separator);
			View v = SystemUtils.inflate(parent.getContext(), R.layout.gen_list_line);
			LinearLayout.LayoutParams lpLine = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if(mJustLinePadding){
				lpLine.leftMargin = mPaddingLeft;
				lpLine.rightMargin = mPaddingRight;
			}else{
				ll.setPadding(mPaddingLeft, 0, mPaddingRight, 0);
			}
			ll.addView(v,lpLine);
			convertView = ll;
		}
		LinearLayout ll = (LinearLayout) convertView;
		// More than one child means the content was already added, so it is rebound in place.
		if(ll.getChildCount() > 1){
			super.getView(position, ll.getChildAt(0), ll);
		}else{
			View v = super.getView(position,null, ll);
			ll.addView(v,0,new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		View viewLine = ll.getChildAt(1);
		// In this mode the last row drops its line and takes the list background, while the other
		// rows keep the no-separator one; with 4 items, only position 3 hides the line.
		if(mLastLineNoPadding){
			viewLine.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
			
			if(position == getCount() - 1){
				ll.setBackgroundResource(R.drawable.selector_list_item_bg);
			}else{
				ll.setBackgroundResource(R.drawable.selector_list_item_no_separator);
			}
			
			if(!mJustLinePadding)
				ll.setPadding(mPaddingLeft, 0, mPaddingRight, 0);
		}else if(mHideLastLine){
			viewLine.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
		}else{
			viewLine.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

}

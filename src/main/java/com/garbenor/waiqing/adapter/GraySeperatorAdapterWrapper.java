/*
 * Wraps each row of another list adapter in a vertical LinearLayout that pairs the wrapped row
 * with a 10 dp gray separator, which sits below the row by default or above it after
 * setTopGray(true). Chained setters choose whether the wrapper styles the content view at all,
 * which background it gets, and whether its padding comes from setPadding or is copied from the
 * first content view built. These setters should run before rows are built. getView reuses the
 * wrapper layout and hands the stored content child back to the wrapped adapter as its
 * convertView.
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

public class GraySeperatorAdapterWrapper extends AdapterWrapper{

	private boolean mAutoPadding;
	private boolean mHandleContentView = true;
	private boolean mTopGray;
	private int mContentBackgroundResId = R.drawable.gen_list_withe;
	
	private int mPaddingLeft,mPaddingTop,mPaddingRight,mPaddingBottom;
	
	public GraySeperatorAdapterWrapper(ListAdapter wrapped) {
		super(wrapped);
	}
	
	public GraySeperatorAdapterWrapper setAutoPadding(boolean bAutoPadding){
		mAutoPadding = bAutoPadding;
		// -1 marks the padding as not yet captured, so the next content view built supplies it.
		if(bAutoPadding){
			mPaddingLeft = -1;
		}
		return this;
	}
	
	/**
	 * false: the rows keep their own background and padding.
	 */
	public GraySeperatorAdapterWrapper setHandleContentView(boolean handle){
		mHandleContentView = handle;
		return this;
	}
	
	/**
	 * true: the gray separator goes above each row instead of below it.
	 */
	public GraySeperatorAdapterWrapper setTopGray(boolean top){
		mTopGray = top;
		return this;
	}
	
	public GraySeperatorAdapterWrapper setContentBackgroundResId(int resId){
		mContentBackgroundResId = resId;
		return this;
	}
	
	public GraySeperatorAdapterWrapper setPadding(int left,int top,int right,int bottom){
		mPaddingLeft = left;
		mPaddingTop = top;
		mPaddingRight = right;
		mPaddingBottom = bottom;
		
		return this;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			LinearLayout ll = new LinearLayout(parent.getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.addView(SystemUtils.inflate(parent.getContext(), R.layout.seperator_list_gray), 
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
							WUtils.dipToPixel(10)));
			convertView = ll;
		}
		LinearLayout ll = (LinearLayout) convertView;
		View v;
		// Only the separator is present, so the content view is built once here and inserted above
		// it (below it with a top separator: index 1).
		int contentIndex = mTopGray ? 1 : 0;
		if(ll.getChildCount() <= 1){
			v = super.getView(position, null, ll);
			if(!mHandleContentView){
				ll.addView(v, contentIndex, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT));
				return convertView;
			}
			// Padding is read once, from the first content view created after
			// setAutoPadding(true), and is then reused for every later new row; a first view with
			// 16 px left padding gives all such rows 16 px.
			if(mAutoPadding && mPaddingLeft == -1){
				mPaddingLeft = v.getPaddingLeft();
				mPaddingTop = v.getPaddingTop();
				mPaddingRight = v.getPaddingRight();
				mPaddingBottom = v.getPaddingBottom();
			}
			v.setBackgroundResource(mContentBackgroundResId);
			if(mAutoPadding){
				v.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
			}
			ll.addView(v,contentIndex, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}else{
			// Reused rows keep the background set when their content view was first built, and
			// with auto padding they also keep that padding.
			v = super.getView(position, ll.getChildAt(contentIndex), ll);
			if(!mHandleContentView){
				return convertView;
			}
		}
		
		// With fixed padding, only the last row keeps its bottom padding: after setPadding(12, 8,
		// 12, 8) with three rows, rows 0 and 1 get bottom 0 and row 2 gets 8.
		if(!mAutoPadding){
			if(position == getCount() - 1){
				v.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
			}else{
				v.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, 0);
			}
		}
		
		return convertView;
	}
	
}

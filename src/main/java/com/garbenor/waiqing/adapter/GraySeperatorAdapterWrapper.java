package com.garbenor.waiqing.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * Puts each row of the wrapped adapter above a 10dp gray separator in a vertical LinearLayout. The
 * content is child 0 and the separator is child 1 (the other way round with setTopGray, the
 * separator then above the row).
 */
public class GraySeperatorAdapterWrapper extends AdapterWrapper{

	private boolean mAutoPadding;
	private int mContentBackgroundResId = R.drawable.gen_list_withe;
	
	private int mPaddingLeft,mPaddingTop,mPaddingRight,mPaddingBottom;
	
	private boolean mHandleContentView = true;
	private boolean mTopGray;
	
	public GraySeperatorAdapterWrapper(ListAdapter wrapped) {
		super(wrapped);
	}
	
	public GraySeperatorAdapterWrapper setAutoPadding(boolean bAutoPadding){
		mAutoPadding = bAutoPadding;
		if(bAutoPadding){
			// -1 means the padding has not been captured yet, and the first content view built in
			// getView supplies it. A later setPadding call overwrites this mark.
			mPaddingLeft = -1;
		}
		return this;
	}
	
	public GraySeperatorAdapterWrapper setContentBackgroundResId(int resId){
		mContentBackgroundResId = resId;
		return this;
	}
	
	/**
	 * Whether the row gets the content background and the padding (true by default); false leaves
	 * the row as the wrapped adapter made it.
	 */
	public GraySeperatorAdapterWrapper setHandleContentView(boolean handle){
		mHandleContentView = handle;
		return this;
	}
	
	/**
	 * Puts the separator above each row instead of below it.
	 */
	public GraySeperatorAdapterWrapper setTopGray(boolean top){
		mTopGray = top;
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
		int contentIndex = mTopGray ? 1 : 0;
		View v;
		// Only the separator is present, so the content view is built once here and inserted above
		// it (below it with the separator on top).
		if(ll.getChildCount() <= 1){
			v = super.getView(position, null, ll);
			// Padding is read before setBackgroundResource, because a background drawable can
			// replace the view's padding. The captured values are then reused for every row.
			if(mAutoPadding && mPaddingLeft == -1){
				mPaddingLeft = v.getPaddingLeft();
				mPaddingTop = v.getPaddingTop();
				mPaddingRight = v.getPaddingRight();
				mPaddingBottom = v.getPaddingBottom();
			}
			if(mHandleContentView){
				v.setBackgroundResource(mContentBackgroundResId);
				if(mAutoPadding){
					v.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
				}
			}
			ll.addView(v,contentIndex, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}else{
			v = super.getView(position, ll.getChildAt(contentIndex), ll);
		}
		
		// Without auto padding, only the last row keeps its bottom padding. If setPadding was
		// never called, all padding is 0.
		if(mHandleContentView && !mAutoPadding){
			if(position == getCount() - 1){
				v.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
			}else{
				v.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, 0);
			}
		}
		
		return convertView;
	}
	
}

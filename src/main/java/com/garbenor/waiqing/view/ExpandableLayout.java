package com.garbenor.waiqing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A header over a content that a tap on the header shows or hides: the first child is the header,
 * the others the content.
 */
public class ExpandableLayout extends LinearLayout implements View.OnClickListener{

	private boolean mCanClickHeader = true;
	private boolean mExpanded = true;

	public ExpandableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getHeaderLayout().setOnClickListener(this);
	}

	public View getHeaderLayout(){
		return getChildAt(0);
	}

	public void setCanClickHeader(boolean can){
		mCanClickHeader = can;
	}

	@Override
	public void onClick(View v) {
		if(!mCanClickHeader){
			return;
		}
		mExpanded = !mExpanded;
		for(int i = 1; i < getChildCount(); i++){
			getChildAt(i).setVisibility(mExpanded ? VISIBLE : GONE);
		}
	}
}

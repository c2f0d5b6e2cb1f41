package com.garbenor.waiqing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * The pull-to-refresh list of an approval's detail: the approval's status stamp (an image laid
 * over the list) moves down with the list while it is pulled, and back when it is let go.
 */
public class ApprovalRefreshListView extends PullToRefreshListView {

	private ImageView mIvApproval;

	public ApprovalRefreshListView(Context context) {
		super(context);
	}

	public ApprovalRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIvApproval(ImageView iv) {
		mIvApproval = iv;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mIvApproval != null) {
			// pulled down, the view scrolls to negative y
			mIvApproval.setTranslationY(Math.max(0, -t));
		}
	}
}

/*
 * Each status view is built on its first show call, added once over the whole content frame, and
 * after that only switched between VISIBLE and GONE. Texts set before that are stored and applied
 * when the view is built.
 */
package com.garbenor.core;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows a centred text (or the NoResultViewProvider's view) over the activity's content: the fail
 * view and the no-result view are made on first use and added with addContentView.
 */
public class SimpleContentStatusViewProvider implements ContentStatusViewProvider {

	protected final Activity	mActivity;
	protected View				mViewFail;
	protected View				mViewNoResult;

	private CharSequence		mNoResultText;
	private CharSequence		mFailText;
	private NoResultViewProvider mNoResultViewProvider;

	public SimpleContentStatusViewProvider(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Both show methods add their view through here, once for each view.
	 */
	public void addContentView(View view, FrameLayout.LayoutParams lp) {
		mActivity.addContentView(view, lp);
	}

	@Override
	public void setNoResultText(CharSequence text) {
		mNoResultText = text;
		// A provider-made view that is not a TextView keeps its own content, and the text is only
		// stored.
		if (mViewNoResult instanceof TextView) {
			((TextView) mViewNoResult).setText(text);
		}
	}

	@Override
	public void setNoResultViewProvider(NoResultViewProvider provider) {
		mNoResultViewProvider = provider;
	}

	@Override
	public void setFailText(CharSequence text) {
		mFailText = text;
		if (mViewFail instanceof TextView) {
			((TextView) mViewFail).setText(text);
		}
	}

	@Override
	public void showNoResultView() {
		if (mViewNoResult == null) {
			// The provider is read only when the view is first built, so setting it later does not
			// change a view already added.
			if (mNoResultViewProvider != null) {
				mViewNoResult = mNoResultViewProvider.createNoResultView(mActivity);
			} else {
				mViewNoResult = createTextView(mNoResultText);
			}
			addContentView(mViewNoResult, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		}
		mViewNoResult.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideNoResultView() {
		if (mViewNoResult != null) {
			// GONE keeps the view attached for the next show but lets it neither draw nor take
			// touches, so the content below is usable again.
			mViewNoResult.setVisibility(View.GONE);
		}
	}

	@Override
	public void showFailView() {
		if (mViewFail == null) {
			mViewFail = createTextView(mFailText);
			addContentView(mViewFail, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		}
		mViewFail.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideFailView() {
		if (mViewFail != null) {
			mViewFail.setVisibility(View.GONE);
		}
	}

	private TextView createTextView(CharSequence text) {
		TextView tv = new TextView(mActivity);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.GRAY);
		// The size is in sp, so it follows the user's font scale.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tv.setText(text);
		return tv;
	}
}

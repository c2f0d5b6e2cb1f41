package com.garbenor.waiqing.ui.a.pulltorefresh;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.ContentStatusViewProvider;
import com.garbenor.waiqing.adapter.wrapper.EmptyViewAdapterWrapper;

/**
 * Shows the list's status (no result, or loading failed) as the last row of the list, the empty
 * row of an EmptyViewAdapterWrapper, instead of over the screen: the row shows the no-result text
 * or the fail text, and is hidden with them.
 */
public class AdapterWrapperContentStatusViewProvider implements ContentStatusViewProvider {

	private final EmptyViewAdapterWrapper	mWrapper;
	private CharSequence					mNoResultText;
	private CharSequence					mFailText;
	private boolean							mNoResultShowing;
	private boolean							mFailShowing;

	public AdapterWrapperContentStatusViewProvider(EmptyViewAdapterWrapper wrapper) {
		mWrapper = wrapper;
	}

	@Override
	public void setNoResultText(CharSequence text) {
		mNoResultText = text;
		if (mNoResultShowing) {
			mWrapper.setEmptyText(text);
		}
	}

	@Override
	public void setNoResultViewProvider(final NoResultViewProvider provider) {
		mWrapper.setEmptyViewCreator(new EmptyViewAdapterWrapper.EmptyViewCreator() {
			@Override
			public View onCreateEmptyView(Context context) {
				return provider.createNoResultView(context);
			}

			@Override
			public void setEmptyText(View emptyView, CharSequence cs) {
				if (emptyView instanceof TextView) {
					((TextView) emptyView).setText(cs);
				}
			}
		});
	}

	@Override
	public void setFailText(CharSequence text) {
		mFailText = text;
		if (mFailShowing) {
			mWrapper.setEmptyText(text);
		}
	}

	@Override
	public void showNoResultView() {
		mFailShowing = false;
		mNoResultShowing = true;
		mWrapper.setEmptyText(mNoResultText);
		mWrapper.showEmptyView();
	}

	@Override
	public void hideNoResultView() {
		if (mNoResultShowing) {
			mNoResultShowing = false;
			mWrapper.hideEmptyView();
		}
	}

	@Override
	public void showFailView() {
		mNoResultShowing = false;
		mFailShowing = true;
		mWrapper.setEmptyText(mFailText);
		mWrapper.showEmptyView();
	}

	@Override
	public void hideFailView() {
		if (mFailShowing) {
			mFailShowing = false;
			mWrapper.hideEmptyView();
		}
	}
}

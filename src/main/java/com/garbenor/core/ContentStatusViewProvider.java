package com.garbenor.core;

import android.content.Context;
import android.view.View;

/**
 * Shows over a screen's content that loading failed, or that there is nothing to show.
 */
public interface ContentStatusViewProvider {

	/**
	 * Makes the view shown when there is no result (instead of the plain text one).
	 */
	public interface NoResultViewProvider {
		public View createNoResultView(Context context);
	}

	public void setNoResultText(CharSequence text);

	public void setNoResultViewProvider(NoResultViewProvider provider);

	public void setFailText(CharSequence text);

	public void showNoResultView();

	public void hideNoResultView();

	public void showFailView();

	public void hideFailView();
}

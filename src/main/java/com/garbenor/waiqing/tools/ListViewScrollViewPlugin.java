package com.garbenor.waiqing.tools;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.ActivityPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Views laid over a screen's list that scroll with the list's content (e.g. an approval's status
 * stamp over its detail): when the list scrolls up by n pixels they move up by n, and once the
 * first row has left the list they are moved out of sight.
 */
public class ListViewScrollViewPlugin extends ActivityPlugin<PullToRefreshActivity> {

	private final List<View> mScrollViews = new ArrayList<View>();

	public ListViewScrollViewPlugin addScrollView(View view) {
		mScrollViews.add(view);
		return this;
	}

	@Override
	protected void onAttachActivity(PullToRefreshActivity activity) {
		super.onAttachActivity(activity);
		final ListView lv = activity.getListView();
		if (lv == null) {
			return;
		}
		lv.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				View first = lv.getChildAt(0);
				for (View v : mScrollViews) {
					if (first == null) {
						v.setTranslationY(0);
					} else if (lv.getFirstVisiblePosition() == 0) {
						v.setTranslationY(first.getTop() - lv.getPaddingTop());
					} else {
						v.setTranslationY(-(v.getBottom()));
					}
				}
			}
		});
	}
}

/*
 * Inserts an empty header view above the rows of the activity's pull-to-refresh list and resizes
 * it after each load. When the loading animation stops, the header becomes 45dp tall if the
 * listener asks for a higher list, and 0 otherwise. The listener is found by setMarginListener
 * from the activity or its parent. Without that call, or with no matching listener, the header
 * stays 0 pixels tall.
 */
package com.garbenor.waiqing.ui.locus.yuangongfenbu;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_core.R;

public class AutoChangeListViewHeaderViewPlugin
		extends
			ActivityPlugin<BaseActivity>
		implements
			LookSubordinatePlugin.LookSubordinateViewAnimateListener {

	View headerview;
	ListView listView;

	private AutoChangeListViewListener listener;

	public interface AutoChangeListViewListener {
		/***
		 * true 更高listview false 收回更高headview
		 */
		boolean whetherHigherListView();
	}

	/**
	 * The activity itself is checked before its parent; if neither implements the listener, any
	 * listener found earlier is kept. Returns this so the call can be chained.
	 */
	public AutoChangeListViewHeaderViewPlugin setMarginListener(
			Activity activity) {
		if (activity instanceof AutoChangeListViewListener) {
			listener = (AutoChangeListViewListener) activity;
		} else if (activity.getParent() != null
				&& activity.getParent() instanceof AutoChangeListViewListener) {
			this.listener = (AutoChangeListViewListener) activity.getParent();
		}
		return this;
	}

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		// The activity's layout must contain R.id.prlv, or the following calls fail.
		PullToRefreshAdapterViewBase<ListView> prlv = (PullToRefreshAdapterViewBase<ListView>) activity
				.findViewById(R.id.prlv);

		headerview = new View(activity);
		// The header starts 0 pixels tall, so it takes no room until the first resize.
		headerview.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				SystemUtils.dipToPixel(mActivity, 0)));

		listView = (ListView) prlv.getRefreshableView();
		listView.addHeaderView(headerview);
	}

	@Override
	public void startLoadingProgressAnimate() {

	}

	@Override
	public void stopLoadingProgressAnimate() {
		if(listener!=null){
			AbsListView.LayoutParams params = (AbsListView.LayoutParams) headerview.getLayoutParams();
			// The listener is asked again on every stop, so the header can grow to 45dp or
			// collapse back to 0 from one load to the next.
			params.height =listener.whetherHigherListView()?SystemUtils.dipToPixel(mActivity, 45):0;
			headerview.setLayoutParams(params);
		}
	}


}

package com.garbenor.common.pulltorefresh;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;

import java.util.Collections;
import java.util.List;

/**
 * A PullToRefreshActivity whose list is one SetBaseAdapter (onCreateSetAdapter): the screen loads
 * it itself (onPullDownToRefresh and onStartLoadMore push the events with pushEventRefresh and
 * pushEventLoad); a refresh's result (the first List it returns) replaces the items, a next
 * page's is added.
 */
public abstract class SimplePullToRefreshActivity<T> extends PullToRefreshActivity implements
		PullToRefreshPlugin.PullToRefreshListener, XEndlessAdapter.OnLoadMoreListener,
		PullToRefreshPlugin.PullToRefeshStatusListener {

	protected SetBaseAdapter<T> mSetAdapter;

	protected abstract SetBaseAdapter<T> onCreateSetAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPullToRefreshPlugin.setPullToRefreshListener(this);
		mPullToRefreshPlugin.setOnLoadMoreListener(this);
		mPullToRefreshPlugin.addPullToRefreshStatusListener(this);
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = com.garbenor.library.R.layout.activity_simple_pulltorefresh;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		mSetAdapter = onCreateSetAdapter();
		return mSetAdapter;
	}

	@Override
	public void onPullUpToRefresh() {
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onOneRefreshEventEnd(Event event) {
		if (event.isSuccess()) {
			List<T> list = event.findReturnParam(List.class);
			mSetAdapter.replaceAll(list == null ? Collections.<T>emptyList() : list);
		}
	}

	@Override
	public void onRefreshEventEnd(Event event) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBottomLoadEventEnd(Event event) {
		if (event.isSuccess()) {
			List<T> list = event.findReturnParam(List.class);
			if (list != null) {
				mSetAdapter.addAll(list);
			}
		}
	}

	@Override
	public void onPullUpLoadEventEnd(Event event) {
	}
}

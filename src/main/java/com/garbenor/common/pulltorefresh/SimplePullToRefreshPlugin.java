/*
 * Drives one SetBaseAdapter through a PullToRefreshPlugin by making itself that plugin's pull
 * listener, load-more listener and status listener in the constructor. A pull down or refresh
 * pushes the event named by mLoadEventCode as a refresh event, with the provider's param; when
 * each such event ends, the first List it returns replaces the adapter's items, and a next-page
 * load appends its List instead. Both paths match the event by code, so other events in the same
 * refresh leave the adapter alone. An optional search box cancels the running refresh and starts a
 * new one on each search.
 */
package com.garbenor.common.pulltorefresh;

import android.text.TextUtils;
import android.widget.EditText;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.SearchHandler;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Loads a list into a SetBaseAdapter through a PullToRefreshPlugin: a refresh pushes the load
 * event (its code, with the param of the LoadEventParamProvider) and its result (the first List
 * it returns) replaces the adapter's items; the load of the next page adds them. With a search
 * box, a search (SearchHandler) refreshes.
 */
public class SimplePullToRefreshPlugin extends ActivityPlugin<BaseActivity> implements
		PullToRefreshPlugin.PullToRefreshListener, XEndlessAdapter.OnLoadMoreListener,
		PullToRefreshPlugin.PullToRefeshStatusListener {

	/**
	 * The param of the load event (null for none).
	 */
	public interface LoadEventParamProvider {
		/**
		 * A null return sends the event with no params (see buildParams).
		 */
		public Object buildLoadEventParam(SimplePullToRefreshPlugin plugin);
	}

	/**
	 * Sends one id: as the HashMap {idHttpKey: id} ("id" by default).
	 */
	public static class IdLoadEventParamProvider implements LoadEventParamProvider {

		private final String mId;
		private String mIdHttpKey = "id";

		public IdLoadEventParamProvider(String id) {
			mId = id;
		}

		public IdLoadEventParamProvider setIdHttpKey(String key) {
			mIdHttpKey = key;
			return this;
		}

		@Override
		public Object buildLoadEventParam(SimplePullToRefreshPlugin plugin) {
			// A new map per call, so each event carries its own param; for example id "7" with the
			// default key gives {"id": "7"}.
			HashMap<String, String> values = new HashMap<String, String>();
			values.put(mIdHttpKey, mId);
			return values;
		}
	}

	protected final PullToRefreshPlugin<?> mPullToRefreshPlugin;
	protected final SetBaseAdapter<?> mAdapter;
	protected String mLoadEventCode;
	protected LoadEventParamProvider mLoadEventParamProvider;
	protected SearchHandler mSearchHandler;

	public SimplePullToRefreshPlugin(PullToRefreshPlugin<?> plugin, SetBaseAdapter<?> adapter) {
		mPullToRefreshPlugin = plugin;
		mAdapter = adapter;
		// The plugin holds one pull listener and one load-more listener, so these two calls
		// replace whatever was set there; status listeners are added alongside the others.
		plugin.setPullToRefreshListener(this);
		plugin.setOnLoadMoreListener(this);
		plugin.addPullToRefreshStatusListener(this);
	}

	public SimplePullToRefreshPlugin setLoadEventCode(String code) {
		mLoadEventCode = code;
		return this;
	}

	public SimplePullToRefreshPlugin setLoadEventCode(int code) {
		return setLoadEventCode(String.valueOf(code));
	}

	public SimplePullToRefreshPlugin setLoadEventParamProvider(LoadEventParamProvider provider) {
		mLoadEventParamProvider = provider;
		return this;
	}

	/**
	 * Searches with the box's text: see SearchHandler.
	 */
	public SimplePullToRefreshPlugin setSearchEditText(EditText et) {
		mSearchHandler = new SearchHandler(et, new SearchHandler.OnSearchListener() {
			@Override
			public void onSearch(CharSequence search) {
				// Cancelling first ends any refresh still running, since startRefresh does nothing
				// while one runs.
				mPullToRefreshPlugin.cancelRefresh();
				mPullToRefreshPlugin.startRefresh();
			}

			@Override
			public void onSearchCleared() {
				mPullToRefreshPlugin.cancelRefresh();
			}
		});
		return this;
	}

	public SearchHandler getSearchHandler() {
		return mSearchHandler;
	}

	/**
	 * Searches the search box's text now.
	 */
	public void startSearch() {
		if (mSearchHandler != null) {
			mSearchHandler.search(true);
		} else {
			// Without a search box this is a plain refresh.
			mPullToRefreshPlugin.startRefresh();
		}
	}

	private Object[] buildParams() {
		Object param = mLoadEventParamProvider == null ? null : mLoadEventParamProvider.buildLoadEventParam(this);
		return param == null ? new Object[0] : new Object[] { param };
	}

	@Override
	public void onPullDownToRefresh() {
		// With no code nothing is pushed, so requestRefresh finds no refresh events and ends the
		// refresh at once.
		if (TextUtils.isEmpty(mLoadEventCode)) {
			return;
		}
		mPullToRefreshPlugin.pushEventRefresh(mLoadEventCode, buildParams());
	}

	@Override
	public void onPullUpToRefresh() {
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		if (!TextUtils.isEmpty(mLoadEventCode)) {
			// pushEventLoad appends the last page's pagination, so the same params serve both the
			// first page and the next one.
			mPullToRefreshPlugin.pushEventLoad(mLoadEventCode, buildParams());
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onOneRefreshEventEnd(Event event) {
		// Only the load event's own result touches the adapter; a successful result without a List
		// empties it.
		if (event.isEventCode(mLoadEventCode) && event.isSuccess()) {
			List list = event.findReturnParam(List.class);
			((SetBaseAdapter) mAdapter).replaceAll(list == null ? Collections.emptyList() : list);
		}
	}

	@Override
	public void onRefreshEventEnd(Event event) {
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onBottomLoadEventEnd(Event event) {
		if (event.isEventCode(mLoadEventCode) && event.isSuccess()) {
			List list = event.findReturnParam(List.class);
			// A page without a List adds nothing and keeps the items already shown.
			if (list != null) {
				((SetBaseAdapter) mAdapter).addAll(list);
			}
		}
	}

	@Override
	public void onPullUpLoadEventEnd(Event event) {
	}
}

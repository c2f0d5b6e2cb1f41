package com.garbenor.common.pulltorefresh;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbenor.adapter.AnimatableAdapter;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ContentStatusViewProvider;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.SimpleContentStatusViewProvider;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.XHttpPagination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The list of a screen that refreshes by pulling down and loads the next page at its end.
 * <p>
 * The adapters come from the AdapterCreator (the content adapter, wrapped by the
 * AdapterCreatorPlugins of the activity, then in the endless adapter and, when there is one, the
 * animation adapter). startRefresh (also run once after the activity is created, unless turned
 * off) asks the PullToRefreshListener, as wrapped by the activity's PullDownToRefreshPlugins, to
 * load; the events it pushes with pushEventRefresh (or adds with addRefreshEvent) are the refresh:
 * each one's end goes to onOneRefreshEventEnd, the last one's to onRefreshEventEnd, and then the
 * list shows its content, the no-result view (AdapterEmptyChecker) or, when loading failed and
 * there is nothing to show, the fail view. The load of the next page (pushEventLoad) carries the
 * pagination (XHttpPagination) of the last page; a page's pagination says whether there is more.
 * Subclasses put this on a concrete list view.
 */
public abstract class PullToRefreshPlugin<T extends BaseActivity> extends ActivityPlugin<T>
		implements XEndlessAdapter.OnLoadMoreListener, BaseActivity.OnActivityEventEndPlugin {

	public interface PullToRefreshListener {
		public void onPullDownToRefresh();

		public void onPullUpToRefresh();
	}

	public interface PullToRefeshStatusListener {
		/** The refresh has ended; event is the last of its events. */
		public void onRefreshEventEnd(Event event);

		/** One event of the refresh has ended. */
		public void onOneRefreshEventEnd(Event event);

		/** A load of the next page (at the list's end) has ended. */
		public void onBottomLoadEventEnd(Event event);

		/** A load started by pulling up has ended. */
		public void onPullUpLoadEventEnd(Event event);
	}

	/**
	 * An activity plugin that may put itself before the refresh: it returns the listener to call
	 * on a pull down (its own, which calls l later, or l).
	 */
	public interface PullDownToRefreshPlugin extends ActivityBasePlugin {
		public PullToRefreshListener onWrapPullDownToRefresh(PullToRefreshPlugin<?> plugin, PullToRefreshListener l);
	}

	/**
	 * An activity plugin that wraps the list's content adapter.
	 */
	public interface AdapterCreatorPlugin extends ActivityBasePlugin {
		public ListAdapter onWrapAdapter(PullToRefreshPlugin<?> plugin, ListAdapter adapter);
	}

	protected AdapterCreator mAdapterCreator;
	protected ListAdapter mAdapter;
	protected XEndlessAdapter mEndlessAdapter;
	protected AnimatableAdapter mAnimationAdapter;
	protected AdapterView.OnItemClickListener mOnItemClickListener;
	protected AdapterEmptyChecker mAdapterEmptyChecker;
	protected ContentStatusViewProvider mContentStatusViewProvider;
	protected PullToRefreshListener mPullToRefreshListener;
	protected XEndlessAdapter.OnLoadMoreListener mOnLoadMoreListener;

	private final List<PullToRefeshStatusListener> mStatusListeners = new ArrayList<PullToRefeshStatusListener>();
	private final List<Event> mRefreshEvents = new ArrayList<Event>();
	private final List<Event> mLoadEvents = new ArrayList<Event>();
	private boolean mRefreshing;
	private boolean mRefreshFailed;
	private boolean mIsCreateRefresh = true;
	private boolean mIsHideViewFirstLoad;
	private boolean mFirstLoaded;
	private boolean mHiddenFirstLoad;
	private boolean mIsScrollToFirstItemWhenClickTitle = true;
	private XHttpPagination mPagination;

	// the list view

	public abstract ListView getListView();

	/**
	 * The view that holds the list (and shows the refresh); by default the list.
	 */
	public View getRefreshView() {
		return getListView();
	}

	public void setAdapter(ListAdapter adapter) {
		if (getListView() != null) {
			getListView().setAdapter(adapter);
		}
	}

	/**
	 * Sets the plugin's adapter (the animation adapter, else the endless adapter) on the list.
	 */
	public void resetAdapter() {
		if (mAnimationAdapter != null) {
			mAnimationAdapter.setAbsListView(getListView());
			setAdapter(mAnimationAdapter);
		} else if (mEndlessAdapter != null) {
			setAdapter(mEndlessAdapter);
		}
	}

	public void setSelection(int pos) {
		if (getListView() != null) {
			getListView().setSelection(pos);
		}
	}

	public abstract void invalidateViews();

	public abstract boolean isRefreshing();

	public abstract boolean isRefreshDisabled();

	/**
	 * Shows that a refresh runs.
	 */
	public abstract void onStartRefreshImpl();

	/**
	 * Shows that the refresh has ended.
	 */
	public abstract void completeRefresh();

	public abstract void disableRefresh();

	public abstract void enableRefresh();

	public void smoothSetSelection(int pos) {
		if (getListView() != null) {
			getListView().smoothScrollToPosition(pos);
		}
	}

	/**
	 * Scrolls to the top (as when the title is clicked, if setIsScrollToFirstItemWhenClickTitle).
	 */
	protected void onScrollToFirstItem() {
		setSelection(0);
	}

	public void setIsScrollToFirstItemWhenClickTitle(boolean scroll) {
		mIsScrollToFirstItemWhenClickTitle = scroll;
	}

	public PullToRefreshPlugin<T> setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mOnItemClickListener = listener;
		return this;
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		if (getListView() != null) {
			getListView().setOnItemLongClickListener(listener);
		}
	}

	protected void post(Runnable r) {
		mActivity.post(r);
	}

	// adapters

	public void setAdapterCreator(AdapterCreator creator) {
		mAdapterCreator = creator;
	}

	/**
	 * Makes the adapters (see the class comment); nothing without an AdapterCreator.
	 */
	protected void createAdapter() {
		if (mAdapterCreator == null) {
			return;
		}
		ListAdapter adapter = mAdapterCreator.onCreateAdapter();
		if (adapter == null) {
			return;
		}
		if (mActivity != null) {
			for (AdapterCreatorPlugin p : mActivity.getPlugins(AdapterCreatorPlugin.class)) {
				adapter = p.onWrapAdapter(this, adapter);
			}
		}
		mAdapter = adapter;
		mEndlessAdapter = mAdapterCreator.onCreateEndlessAdapter(adapter);
		if (mEndlessAdapter == null) {
			mEndlessAdapter = new XEndlessAdapter(mActivity, adapter);
		}
		mEndlessAdapter.setOnLoadMoreListener(this);
		mAnimationAdapter = mAdapterCreator.onCreateAnimationAdapter(mEndlessAdapter);
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public XEndlessAdapter getEndlessAdapter() {
		return mEndlessAdapter;
	}

	public void setAdapterEmptyChecker(AdapterEmptyChecker checker) {
		mAdapterEmptyChecker = checker;
	}

	public AdapterEmptyChecker getAdapterEmptyChecker() {
		return mAdapterEmptyChecker;
	}

	// content status

	protected ContentStatusViewProvider onCreateContentStatusViewProvider() {
		return new SimpleContentStatusViewProvider(mActivity);
	}

	public ContentStatusViewProvider getContentStatusViewProvider() {
		if (mContentStatusViewProvider == null) {
			mContentStatusViewProvider = onCreateContentStatusViewProvider();
		}
		return mContentStatusViewProvider;
	}

	public void setContentStatusViewProvider(ContentStatusViewProvider provider) {
		mContentStatusViewProvider = provider;
	}

	public void showNoResultView() {
		getContentStatusViewProvider().hideFailView();
		getContentStatusViewProvider().showNoResultView();
	}

	public void hideNoResultView() {
		getContentStatusViewProvider().hideNoResultView();
	}

	/**
	 * Whether the list has nothing to show: the AdapterEmptyChecker's answer, else whether the
	 * content adapter is empty.
	 */
	public boolean isAdapterEmpty() {
		if (mAdapterEmptyChecker != null) {
			return mAdapterEmptyChecker.onCheckAdapterEmpty(this);
		}
		return mAdapter == null || mAdapter.getCount() == 0;
	}

	/**
	 * Shows the no-result view when the list is empty, else hides it.
	 */
	public void checkNoResult() {
		if (isAdapterEmpty()) {
			showNoResultView();
		} else {
			getContentStatusViewProvider().hideNoResultView();
			getContentStatusViewProvider().hideFailView();
		}
	}

	// listeners

	public void setPullToRefreshListener(PullToRefreshListener listener) {
		mPullToRefreshListener = listener;
	}

	public void setOnLoadMoreListener(XEndlessAdapter.OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
	}

	public void addPullToRefreshStatusListener(PullToRefeshStatusListener listener) {
		if (!mStatusListeners.contains(listener)) {
			mStatusListeners.add(listener);
		}
	}

	/**
	 * Whether the activity refreshes once it is created (default true).
	 */
	public void setIsCreateRefresh(boolean refresh) {
		mIsCreateRefresh = refresh;
	}

	/**
	 * Whether the list stays hidden until its first load has succeeded (default false).
	 */
	public void setIsHideViewFirstLoad(boolean hide) {
		mIsHideViewFirstLoad = hide;
		if (!hide && mHiddenFirstLoad) {
			mHiddenFirstLoad = false;
			getRefreshView().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The first load has succeeded: the list is shown.
	 */
	public void onFirstLoadSuccess() {
		mFirstLoaded = true;
		mHiddenFirstLoad = false;
		View v = getRefreshView();
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}

	// lifecycle

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mIsHideViewFirstLoad && !mFirstLoaded && getRefreshView() != null) {
			mHiddenFirstLoad = true;
			getRefreshView().setVisibility(View.GONE);
		}
		View title = mActivity.getViewTitle();
		if (mIsScrollToFirstItemWhenClickTitle && title != null) {
			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onScrollToFirstItem();
				}
			});
		}
		if (mIsCreateRefresh && !isRefreshDisabled()) {
			startRefresh();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelRefresh();
		cancelLoadMore();
	}

	// refresh

	/**
	 * Starts a refresh unless one runs.
	 */
	public void startRefresh() {
		if (mRefreshing) {
			return;
		}
		onStartRefreshImpl();
		requestRefresh();
	}

	/**
	 * Called when the list is pulled down (or by startRefresh): asks the listener, as wrapped by
	 * the PullDownToRefreshPlugins, to load. Without a listener the refresh ends at once.
	 */
	void requestRefresh() {
		mRefreshing = true;
		mRefreshFailed = false;
		PullToRefreshListener l = mPullToRefreshListener;
		if (mActivity != null) {
			for (PullDownToRefreshPlugin p : mActivity.getPlugins(PullDownToRefreshPlugin.class)) {
				l = p.onWrapPullDownToRefresh(this, l);
			}
		}
		if (l != null) {
			l.onPullDownToRefresh();
		}
		if (mRefreshEvents.isEmpty()) {
			mRefreshing = false;
			completeRefresh();
		}
	}

	void requestPullUp() {
		if (mPullToRefreshListener != null) {
			mPullToRefreshListener.onPullUpToRefresh();
		}
	}

	/**
	 * Pushes the event as part of the refresh.
	 */
	public Event pushEventRefresh(String code, Object... params) {
		Event e = mActivity.pushEventNoProgress(code, params);
		addRefreshEvent(e);
		return e;
	}

	/**
	 * Pushes the event as part of the refresh; its end goes to listener (only), after which the
	 * refresh goes on as the listener decides.
	 */
	public Event pushEventWrap(String code, final EventManager.OnEventListener listener, Object... params) {
		Event e = AndroidEventManager.getInstance().pushEventEx(code, new EventManager.OnEventListener() {
			@Override
			public void onEventRunEnd(Event event) {
				listener.onEventRunEnd(event);
				onRefreshEventRunEnd(event);
			}
		}, params);
		mRefreshing = true;
		if (!mRefreshEvents.contains(e)) {
			mRefreshEvents.add(e);
		}
		return e;
	}

	/**
	 * Counts the event (pushed by the activity) as part of the refresh.
	 */
	public void addRefreshEvent(Event e) {
		if (e == null) {
			return;
		}
		mRefreshing = true;
		if (!mRefreshEvents.contains(e)) {
			mRefreshEvents.add(e);
		}
	}

	public void clearRefreshEvents() {
		mRefreshEvents.clear();
	}

	/**
	 * Cancels the refresh events still running and ends the refresh.
	 */
	public void cancelRefresh() {
		for (Event e : new ArrayList<Event>(mRefreshEvents)) {
			AndroidEventManager.getInstance().cancelEvent(e);
		}
		mRefreshEvents.clear();
		if (mRefreshing) {
			mRefreshing = false;
			completeRefresh();
		}
	}

	/**
	 * The refresh failed: the fail view shows when the list has nothing to show.
	 */
	public void onRefreshFail() {
		mRefreshFailed = true;
	}

	/**
	 * A request the refresh waited on (not one of its own events) failed: the refresh ends, with
	 * the fail view when the list has nothing to show.
	 */
	public void onRefreshFail(Event event) {
		onRefreshFail();
		mRefreshing = false;
		completeRefresh();
		if (isAdapterEmpty()) {
			getContentStatusViewProvider().hideNoResultView();
			getContentStatusViewProvider().showFailView();
		}
	}

	@Override
	public void onActivityEventEnd(Event event) {
		if (mRefreshEvents.contains(event)) {
			onRefreshEventRunEnd(event);
		} else if (mLoadEvents.remove(event)) {
			onLoadEventRunEnd(event);
		}
	}

	private void onRefreshEventRunEnd(Event event) {
		if (!mRefreshEvents.remove(event)) {
			return;
		}
		if (event.isSuccess()) {
			updatePagination(event);
		} else if (!event.isCancel()) {
			mRefreshFailed = true;
		}
		onOneRefreshEventEnd(event);
		if (mRefreshEvents.isEmpty()) {
			endRefresh(event);
		}
	}

	private void endRefresh(Event lastEvent) {
		mRefreshing = false;
		completeRefresh();
		onRefreshEventEnd(lastEvent);
		if (!mRefreshFailed && !mFirstLoaded) {
			onFirstLoadSuccess();
		}
		if (mRefreshFailed && isAdapterEmpty()) {
			getContentStatusViewProvider().hideNoResultView();
			getContentStatusViewProvider().showFailView();
		} else {
			checkNoResult();
		}
	}

	protected void onOneRefreshEventEnd(Event event) {
		for (PullToRefeshStatusListener l : new ArrayList<PullToRefeshStatusListener>(mStatusListeners)) {
			l.onOneRefreshEventEnd(event);
		}
	}

	protected void onRefreshEventEnd(Event event) {
		for (PullToRefeshStatusListener l : new ArrayList<PullToRefeshStatusListener>(mStatusListeners)) {
			l.onRefreshEventEnd(event);
		}
	}

	// next page

	/**
	 * The pagination of the last page loaded (null before one).
	 */
	public XHttpPagination getXHttpPagination() {
		return mPagination;
	}

	private void updatePagination(Event event) {
		mPagination = event.findReturnParam(XHttpPagination.class);
		if (mEndlessAdapter != null) {
			mEndlessAdapter.setHasMore(mPagination != null && mPagination.hasMore());
		}
	}

	@Override
	public void onStartLoadMore(XEndlessAdapter adapter) {
		if (mOnLoadMoreListener != null) {
			mOnLoadMoreListener.onStartLoadMore(adapter);
		}
	}

	/**
	 * Pushes the load of the next page; the last page's pagination is added to the params.
	 */
	public Event pushEventLoad(String code, Object... params) {
		List<Object> list = new ArrayList<Object>(Arrays.asList(params == null ? new Object[0] : params));
		if (mPagination != null && !list.contains(mPagination)) {
			list.add(mPagination);
		}
		Event e = mActivity.pushEventNoProgress(code, list.toArray());
		if (!mLoadEvents.contains(e)) {
			mLoadEvents.add(e);
		}
		return e;
	}

	public void cancelLoadMore() {
		for (Event e : new ArrayList<Event>(mLoadEvents)) {
			AndroidEventManager.getInstance().cancelEvent(e);
		}
		mLoadEvents.clear();
		if (mEndlessAdapter != null) {
			mEndlessAdapter.endLoad();
		}
	}

	private void onLoadEventRunEnd(Event event) {
		if (event.isSuccess()) {
			updatePagination(event);
		}
		if (mEndlessAdapter != null) {
			mEndlessAdapter.endLoad();
		}
		onBottomLoadEventEnd(event);
	}

	protected void onBottomLoadEventEnd(Event event) {
		for (PullToRefeshStatusListener l : new ArrayList<PullToRefeshStatusListener>(mStatusListeners)) {
			l.onBottomLoadEventEnd(event);
		}
	}

	/**
	 * Back pressed: true when the plugin took it.
	 */
	public boolean onBackPressed() {
		return false;
	}
}

package com.garbenor.common.pulltorefresh;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbenor.adapter.AnimatableAdapter;
import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;

/**
 * A screen with a pull-to-refresh list (the PullToRefreshPlugin of onCreatePullToRefreshPlugin,
 * by default on the PullToRefreshListView prlv of the layout). The screen is the plugin's
 * AdapterCreator: onCreateAdapter gives the list's adapter, which is made during onCreate. Item
 * clicks go to the OnItemClickPlugins, then to onItemClick with the clicked item.
 */
public class PullToRefreshActivity extends BaseActivity implements AdapterCreator, AdapterView.OnItemClickListener,
		PullToRefreshPlugin.PullToRefreshListener, PullToRefreshPlugin.PullToRefeshStatusListener {

	/**
	 * An activity plugin that sets up the screen's PullToRefreshPlugin once it is made.
	 */
	public interface InitPullToRefreshPlugin extends ActivityBasePlugin {
		public void onInitPullToRefreshPlugin(PullToRefreshPlugin<?> plugin);
	}

	protected PullToRefreshPlugin<BaseActivity> mPullToRefreshPlugin;

	// set before or after the plugin is made (subclasses set them before super.onCreate too)
	private boolean mIsHideViewFirstLoad;
	private boolean mIsCreateRefresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPullToRefreshPlugin = onCreatePullToRefreshPlugin();
		mPullToRefreshPlugin.setOnItemClickListener(this);
		mPullToRefreshPlugin.setPullToRefreshListener(this);
		mPullToRefreshPlugin.addPullToRefreshStatusListener(this);
		mPullToRefreshPlugin.setIsHideViewFirstLoad(mIsHideViewFirstLoad);
		mPullToRefreshPlugin.setIsCreateRefresh(mIsCreateRefresh);
		registerPlugin(mPullToRefreshPlugin);
		// set after the registration: the adapters are made below, once the plugins are set up
		mPullToRefreshPlugin.setAdapterCreator(this);
		onInitPullToRefreshPlugin();
		for (InitPullToRefreshPlugin p : getPlugins(InitPullToRefreshPlugin.class)) {
			p.onInitPullToRefreshPlugin(mPullToRefreshPlugin);
		}
		mPullToRefreshPlugin.createAdapter();
		mPullToRefreshPlugin.resetAdapter();
	}

	protected PullToRefreshPlugin<BaseActivity> onCreatePullToRefreshPlugin() {
		return new XPullToRefreshPlugin<BaseActivity>();
	}

	/**
	 * Sets up the plugin before the list's adapter is made.
	 */
	protected void onInitPullToRefreshPlugin() {
	}

	public PullToRefreshPlugin<BaseActivity> getPullToRefreshPlugin() {
		return mPullToRefreshPlugin;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		return null;
	}

	@Override
	public XEndlessAdapter onCreateEndlessAdapter(ListAdapter adapter) {
		return new XEndlessAdapter(this, adapter);
	}

	@Override
	public AnimatableAdapter onCreateAnimationAdapter(BaseAdapter adapter) {
		return null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		for (OnItemClickPlugin p : getPlugins(OnItemClickPlugin.class)) {
			if (p.onItemClicked(parent, item, view)) {
				return;
			}
		}
		onItemClick(parent, item, view);
	}

	/**
	 * An item of the list was clicked (item is null for rows without one).
	 */
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
	}

	/**
	 * Whether the list stays hidden until its first load has succeeded; false shows it.
	 */
	public void setIsHideViewFirstLoad(boolean hide) {
		mIsHideViewFirstLoad = hide;
		if (mPullToRefreshPlugin != null) {
			mPullToRefreshPlugin.setIsHideViewFirstLoad(hide);
		}
	}

	/**
	 * Whether the list refreshes once the screen is created (default true).
	 */
	public void setIsCreateRefresh(boolean refresh) {
		mIsCreateRefresh = refresh;
		if (mPullToRefreshPlugin != null) {
			mPullToRefreshPlugin.setIsCreateRefresh(refresh);
		}
	}

	public void setAdapter(ListAdapter adapter) {
		mPullToRefreshPlugin.setAdapter(adapter);
	}

	public void resetAdapter() {
		mPullToRefreshPlugin.resetAdapter();
	}

	public XEndlessAdapter getEndlessAdapter() {
		return mPullToRefreshPlugin.getEndlessAdapter();
	}

	public void invalidateViews() {
		mPullToRefreshPlugin.invalidateViews();
	}

	public void checkNoResult() {
		mPullToRefreshPlugin.checkNoResult();
	}

	public void showNoResultView() {
		mPullToRefreshPlugin.showNoResultView();
	}

	public void hideNoResultView() {
		mPullToRefreshPlugin.hideNoResultView();
	}

	public void hideFailView() {
		mPullToRefreshPlugin.getContentStatusViewProvider().hideFailView();
	}

	public void enableRefresh() {
		mPullToRefreshPlugin.enableRefresh();
	}

	/**
	 * The list is pulled down (or a refresh is started): push the refresh's events here with
	 * pushEventRefresh.
	 */
	@Override
	public void onPullDownToRefresh() {
	}

	@Override
	public void onPullUpToRefresh() {
	}

	@Override
	public void onRefreshEventEnd(Event event) {
	}

	@Override
	public void onOneRefreshEventEnd(Event event) {
	}

	@Override
	public void onBottomLoadEventEnd(Event event) {
	}

	@Override
	public void onPullUpLoadEventEnd(Event event) {
	}

	public void setNoResultText(CharSequence text) {
		mPullToRefreshPlugin.getContentStatusViewProvider().setNoResultText(text);
	}

	public void setNoResultTextId(int textId) {
		setNoResultText(getString(textId));
	}

	public void startRefresh() {
		mPullToRefreshPlugin.startRefresh();
	}

	/**
	 * Releases the pull indicator (the refresh shows as done).
	 */
	public void completeRefresh() {
		mPullToRefreshPlugin.completeRefresh();
	}

	public ListView getListView() {
		return mPullToRefreshPlugin.getListView();
	}

	public View getRefreshView() {
		return mPullToRefreshPlugin.getRefreshView();
	}

	public void disableRefresh() {
		mPullToRefreshPlugin.disableRefresh();
	}

	/**
	 * Cancels the refresh under way and starts a new one.
	 */
	public void startRefreshCancelPre() {
		mPullToRefreshPlugin.cancelRefresh();
		mPullToRefreshPlugin.startRefresh();
	}

	public Event pushEventRefresh(String code, Object... params) {
		return mPullToRefreshPlugin.pushEventRefresh(code, params);
	}

	public Event pushEventLoad(String code, Object... params) {
		return mPullToRefreshPlugin.pushEventLoad(code, params);
	}

	@Override
	public void onBackPressed() {
		if (mPullToRefreshPlugin != null && mPullToRefreshPlugin.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
}

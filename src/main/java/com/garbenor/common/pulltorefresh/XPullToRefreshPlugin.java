package com.garbenor.common.pulltorefresh;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garbenor.core.BaseActivity;
import com.garbenor.library.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * The PullToRefreshPlugin on a PullToRefreshListView: by default the one of id prlv in the
 * activity's layout (subclasses may make their own in onCreateListView). Pulling it down
 * refreshes; its end loads the next page through the endless adapter.
 */
public class XPullToRefreshPlugin<T extends BaseActivity> extends PullToRefreshPlugin<T>
		implements PullToRefreshBase.OnRefreshListener2<ListView> {

	protected PullToRefreshListView mRefreshView;
	protected ListView mListView;

	/** Whether a blank footer closes the list (so its last row isn't under the screen's edge). */
	protected boolean mAddFooter = true;

	private boolean mRefreshDisabled;

	@Override
	protected void onAttachActivity(T activity) {
		super.onAttachActivity(activity);
		mListView = onCreateListView();
		if (mListView != null) {
			if (mAddFooter) {
				View footer = new View(activity);
				footer.setMinimumHeight(1);
				mListView.addFooterView(footer, null, false);
			}
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(parent, view, position, id);
					}
				}
			});
		}
		// a plugin registered with its adapter creator (a list of its own on the screen) makes
		// its adapters now
		if (mAdapterCreator != null) {
			createAdapter();
			resetAdapter();
		}
	}

	/**
	 * The list view; by default the refreshable view of the PullToRefreshListView of id prlv.
	 */
	protected ListView onCreateListView() {
		mRefreshView = (PullToRefreshListView) mActivity.findViewById(R.id.prlv);
		if (mRefreshView == null) {
			return null;
		}
		mRefreshView.setOnRefreshListener(this);
		return mRefreshView.getRefreshableView();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		requestRefresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		requestPullUp();
		completeRefresh();
	}

	@Override
	public ListView getListView() {
		return mListView;
	}

	@Override
	public View getRefreshView() {
		return mRefreshView != null ? mRefreshView : mListView;
	}

	@Override
	public void invalidateViews() {
		if (mListView != null) {
			mListView.invalidateViews();
		}
	}

	@Override
	public boolean isRefreshing() {
		return mRefreshView != null && mRefreshView.isRefreshing();
	}

	@Override
	public boolean isRefreshDisabled() {
		return mRefreshDisabled;
	}

	@Override
	public void onStartRefreshImpl() {
		if (mRefreshView != null) {
			mRefreshView.setRefreshing();
		}
	}

	@Override
	public void completeRefresh() {
		if (mRefreshView != null) {
			mRefreshView.onRefreshComplete();
		}
	}

	@Override
	public void disableRefresh() {
		mRefreshDisabled = true;
		if (mRefreshView != null) {
			mRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
		}
	}

	@Override
	public void enableRefresh() {
		mRefreshDisabled = false;
		if (mRefreshView != null) {
			mRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}
}

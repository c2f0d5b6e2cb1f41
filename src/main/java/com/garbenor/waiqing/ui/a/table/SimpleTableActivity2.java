package com.garbenor.waiqing.ui.a.table;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.pulltorefresh.AdapterEmptyChecker;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpPagination;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.utils.WUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A screen of one table (TableSetAdapter) above the bottom tab bar, loaded from the URL of its
 * configuration (onCreateTableConfiguration) with the screen's request values (its
 * HttpParamActivityPlugins, then onBuildHttpValues): a refresh replaces the rows, onLoadMore adds
 * the next page while the last one says there is more. No rows show the no-result text.
 */
public abstract class SimpleTableActivity2 extends PullToRefreshTabButtonActivity {

	protected TableConfiguration<?>	mConfiguration;
	private SectionAdapter			mSectionAdapter;
	private TableSetAdapter<?>		mTableSetAdapter;
	private String					mEventCode;
	private boolean					mLoading;
	private TableAdapter			mTableAdapter;
	private boolean					mFirstLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mConfiguration = onCreateTableConfiguration();
		super.onCreate(savedInstanceState);
		// the table asks for its next pages itself (onLoadMore)
		getEndlessAdapter().setUseLoadMore(false);
		mPullToRefreshPlugin.setAdapterEmptyChecker(new AdapterEmptyChecker() {
			@Override
			public boolean onCheckAdapterEmpty(PullToRefreshPlugin<?> plugin) {
				return mTableSetAdapter == null || mTableSetAdapter.getRowCount() <= 0;
			}
		});
	}

	protected abstract TableConfiguration<?> onCreateTableConfiguration();

	@Override
	public ListAdapter onCreateAdapter() {
		return mSectionAdapter = new SectionAdapter();
	}

	/**
	 * The table, the URL it loads (also the event code) and its no-result text.
	 */
	public void setSimpleInfo(String url, TableSetAdapter<?> adapter, String noResultText) {
		mEventCode = url;
		mTableSetAdapter = adapter;
		mEventManager.registerEventRunner(url, new SimpleGetListRunner<Object>(url, mConfiguration.getItemClass()));
		mSectionAdapter.addSection(mTableAdapter = new TableAdapter(adapter));
		setNoResultText(noResultText);
	}

	/**
	 * Where the scrolling columns stand (pixels) once the table first loads; the table's far end
	 * for Integer.MAX_VALUE.
	 */
	public int getFirstLoadScrollX() {
		return 0;
	}

	/**
	 * Adds the screen's own values to each request.
	 */
	public void onBuildHttpValues(HashMap<String, String> values) {
	}

	protected HashMap<String, String> buildHttpValues() {
		HashMap<String, String> values = WUtils.buildHttpValuesByPlugin(this);
		onBuildHttpValues(values);
		return values;
	}

	/**
	 * The time chosen changed: the table loads again.
	 */
	public void onDateChanged(long time) {
		startRefreshCancelPre();
	}

	@Override
	public void onPullDownToRefresh() {
		if (mEventCode != null) {
			pushEventRefresh(mEventCode, buildHttpValues());
		}
	}

	/**
	 * Loads the next page, unless one loads or the last page said there is no more.
	 */
	public void onLoadMore() {
		XHttpPagination page = mPullToRefreshPlugin.getXHttpPagination();
		if (mEventCode == null || mLoading || mPullToRefreshPlugin.isRefreshing() || page == null || !page.hasMore()) {
			return;
		}
		mLoading = true;
		pushEventLoad(mEventCode, buildHttpValues());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		if (mEventCode != null && mEventCode.equals(event.getStringCode()) && event.isSuccess()) {
			List list = event.findReturnParam(List.class);
			((TableSetAdapter) mTableSetAdapter).replaceAll(list == null ? Collections.emptyList() : (Collection) list);
			if (!mFirstLoaded) {
				mFirstLoaded = true;
				getListView().post(new Runnable() {
					@Override
					public void run() {
						mTableAdapter.scrollTo(getFirstLoadScrollX(), getListView().getWidth());
					}
				});
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onBottomLoadEventEnd(Event event) {
		super.onBottomLoadEventEnd(event);
		if (mEventCode != null && mEventCode.equals(event.getStringCode())) {
			mLoading = false;
			if (event.isSuccess()) {
				List list = event.findReturnParam(List.class);
				if (list != null) {
					((TableSetAdapter) mTableSetAdapter).addAll((Collection) list);
				}
			}
		}
	}
}

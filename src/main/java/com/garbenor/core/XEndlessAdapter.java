package com.garbenor.core;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.library.R;

/**
 * Wraps a list's adapter: while there is more to load, a last row ("loading") follows the items,
 * and when it is shown the OnLoadMoreListener is asked to load the next page (once, until
 * endLoad).
 */
public class XEndlessAdapter extends BaseAdapter {

	public interface OnLoadMoreListener {
		public void onStartLoadMore(XEndlessAdapter adapter);
	}

	private final Context		mContext;
	private final ListAdapter	mWrappedAdapter;
	private OnLoadMoreListener	mOnLoadMoreListener;
	private boolean				mHasMore;
	private boolean				mLoading;
	private boolean				mUseLoadMore = true;
	private boolean				mVisible = true;

	public XEndlessAdapter(Context context, ListAdapter wrapped) {
		mContext = context;
		mWrappedAdapter = wrapped;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	public ListAdapter getWrappedAdapter() {
		return mWrappedAdapter;
	}

	public XEndlessAdapter setOnLoadMoreListener(OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
		return this;
	}

	public void setHasMore(boolean hasMore) {
		if (mHasMore != hasMore) {
			mHasMore = hasMore;
			notifyDataSetChanged();
		}
	}

	public boolean hasMore() {
		return mHasMore;
	}

	/**
	 * Whether the list loads further pages at its end (default true); without, no loading row.
	 */
	public void setUseLoadMore(boolean use) {
		if (mUseLoadMore != use) {
			mUseLoadMore = use;
			notifyDataSetChanged();
		}
	}

	/**
	 * Whether the items show (default true); a hidden adapter has no rows.
	 */
	public void setVisible(boolean visible) {
		if (mVisible != visible) {
			mVisible = visible;
			notifyDataSetChanged();
		}
	}

	public boolean isLoading() {
		return mLoading;
	}

	/**
	 * The page asked for has come (or failed): the next showing of the last row loads again.
	 */
	public void endLoad() {
		mLoading = false;
	}

	private boolean isLoadRow(int position) {
		return mHasMore && mUseLoadMore && position == mWrappedAdapter.getCount();
	}

	@Override
	public int getCount() {
		if (!mVisible) {
			return 0;
		}
		return mWrappedAdapter.getCount() + (mHasMore && mUseLoadMore ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return isLoadRow(position) ? null : mWrappedAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isLoadRow(position) ? -1 : mWrappedAdapter.getItemId(position);
	}

	@Override
	public int getViewTypeCount() {
		return mWrappedAdapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return isLoadRow(position) ? mWrappedAdapter.getViewTypeCount() : mWrappedAdapter.getItemViewType(position);
	}

	@Override
	public boolean isEnabled(int position) {
		return !isLoadRow(position) && mWrappedAdapter.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isLoadRow(position)) {
			return mWrappedAdapter.getView(position, convertView, parent);
		}
		if (convertView == null) {
			LinearLayout ll = new LinearLayout(mContext);
			ll.setGravity(Gravity.CENTER);
			int padding = (int) (12 * mContext.getResources().getDisplayMetrics().density);
			ll.setPadding(padding, padding, padding, padding);
			ll.addView(new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmall));
			TextView tv = new TextView(mContext);
			tv.setText(R.string.core_progress_loading);
			tv.setPadding(padding, 0, 0, 0);
			ll.addView(tv);
			convertView = ll;
		}
		if (!mLoading && mOnLoadMoreListener != null) {
			mLoading = true;
			mOnLoadMoreListener.onStartLoadMore(this);
		}
		return convertView;
	}
}

/*
 * Working replacement for LinearListView (com.linearlistview): a LinearLayout whose children are
 * the views of a ListAdapter, for short lists inside a scrolling parent. Item clicks and long
 * clicks go to its listeners. A change of the adapter's data rebuilds the children on the next
 * loop of the view's thread (changeOnPost, the default) or at once; changeNow rebuilds at once.
 */
package com.linearlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class LinearListView extends LinearLayout {

	public interface OnItemClickListener {
		void onItemClick(LinearListView parent, View view, int position, long id);
	}

	public interface OnItemLongClickListener {
		void onItemLongClick(LinearListView parent, View view, int position, long id);
	}

	private ListAdapter mAdapter;
	private OnItemClickListener mOnItemClickListener;
	private OnItemLongClickListener mOnItemLongClickListener;
	private boolean mChangeOnPost = true;
	private boolean mChangePosted;
	private final List<Integer> mChildTypes = new ArrayList<Integer>();
	private final List<Integer> mChildPositions = new ArrayList<Integer>();

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDataChanged();
		}

		@Override
		public void onInvalidated() {
			onDataChanged();
		}
	};

	private final Runnable mChangeRunnable = new Runnable() {
		@Override
		public void run() {
			if (mChangePosted) {
				changeNow();
			}
		}
	};

	public LinearListView(Context context) {
		this(context, null);
	}

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		changeNow();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
		bindListeners();
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
		bindListeners();
	}

	/**
	 * Whether a change of the adapter's data rebuilds the children later (true) or at once.
	 */
	public void setChangeOnPost(boolean changeOnPost) {
		mChangeOnPost = changeOnPost;
	}

	public boolean isChangeOnPost() {
		return mChangeOnPost;
	}

	/**
	 * Rebuilds the children from the adapter at once (a posted rebuild is dropped). Old children
	 * are handed back to the adapter as convert views of their view type.
	 */
	public void changeNow() {
		mChangePosted = false;
		removeCallbacks(mChangeRunnable);
		SparseArray<List<View>> scrap = new SparseArray<List<View>>();
		if (mAdapter != null) {
			for (int i = 0; i < getChildCount() && i < mChildTypes.size(); i++) {
				int type = mChildTypes.get(i);
				List<View> views = scrap.get(type);
				if (views == null) {
					views = new ArrayList<View>();
					scrap.put(type, views);
				}
				views.add(getChildAt(i));
			}
		}
		removeAllViews();
		mChildTypes.clear();
		mChildPositions.clear();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			int type = mAdapter.getItemViewType(i);
			View convertView = null;
			List<View> views = type >= 0 ? scrap.get(type) : null;
			if (views != null && !views.isEmpty()) {
				convertView = views.remove(0);
			}
			View child = mAdapter.getView(i, convertView, this);
			if (child == null) {
				continue;
			}
			if (child.getParent() != null && child.getParent() != this) {
				continue;
			}
			mChildTypes.add(type);
			mChildPositions.add(i);
			addView(child);
		}
		bindListeners();
	}

	private void onDataChanged() {
		if (mChangeOnPost) {
			if (!mChangePosted) {
				mChangePosted = true;
				post(mChangeRunnable);
			}
		} else {
			changeNow();
		}
	}

	private void bindListeners() {
		for (int i = 0; i < getChildCount() && i < mChildPositions.size(); i++) {
			final View child = getChildAt(i);
			final int position = mChildPositions.get(i);
			boolean enabled = mAdapter != null && position < mAdapter.getCount() && mAdapter.isEnabled(position);
			if (mOnItemClickListener != null && enabled) {
				child.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnItemClickListener != null) {
							mOnItemClickListener.onItemClick(LinearListView.this, v, position, mAdapter.getItemId(position));
						}
					}
				});
			}
			if (mOnItemLongClickListener != null && enabled) {
				child.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (mOnItemLongClickListener == null) {
							return false;
						}
						mOnItemLongClickListener.onItemLongClick(LinearListView.this, v, position, mAdapter.getItemId(position));
						return true;
					}
				});
			}
		}
	}
}

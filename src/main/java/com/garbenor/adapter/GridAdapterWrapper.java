package com.garbenor.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Shows the wrapped adapter's items as a grid of the given number of columns: each row of the
 * list is a horizontal line of cells of equal width. horizontalSpace separates the cells and, unless
 * setPadding gives them another, the cells from the row's edges; verticalSpace separates the rows
 * and, unless setTopPadding gives it another, pads the first row's top and the last row's bottom.
 * A click on a cell goes to the OnGridItemClickListener with the item's position in the wrapped
 * adapter; getItem takes such a position too.
 */
public class GridAdapterWrapper extends AdapterWrapper {

	public static interface OnGridItemClickListener {
		public void onGridItemClicked(GridAdapterWrapper adapter, View view, int position);
	}

	private final int mColumnCount;
	private int mHorizontalSpace;
	private int mVerticalSpace;
	private int mPadding = -1;
	private int mTopPadding = -1;
	private OnGridItemClickListener mListener;
	private int mGridLayoutId;

	public GridAdapterWrapper(ListAdapter wrapped, int columnCount) {
		super(wrapped);
		mColumnCount = Math.max(1, columnCount);
	}

	public GridAdapterWrapper setHorizontalSpace(int space) {
		mHorizontalSpace = space;
		notifyDataSetChanged();
		return this;
	}

	public GridAdapterWrapper setVerticalSpace(int space) {
		mVerticalSpace = space;
		notifyDataSetChanged();
		return this;
	}

	/**
	 * The left and right padding of the rows.
	 */
	public GridAdapterWrapper setPadding(int padding) {
		mPadding = padding;
		notifyDataSetChanged();
		return this;
	}

	/**
	 * The padding above the first row and below the last one.
	 */
	public GridAdapterWrapper setTopPadding(int padding) {
		mTopPadding = padding;
		notifyDataSetChanged();
		return this;
	}

	/**
	 * The layout of a row: a horizontal LinearLayout (its background and paddings) the cells go in.
	 */
	public GridAdapterWrapper setGridLayoutId(int layoutId) {
		mGridLayoutId = layoutId;
		notifyDataSetChanged();
		return this;
	}

	public GridAdapterWrapper setOnGridItemClickListener(OnGridItemClickListener listener) {
		mListener = listener;
		notifyDataSetChanged();
		return this;
	}

	@Override
	public int getCount() {
		int count = mWrappedAdapter.getCount();
		return (count + mColumnCount - 1) / mColumnCount;
	}

	/**
	 * The wrapped adapter's item at the position (a position of the wrapped adapter).
	 */
	@Override
	public Object getItem(int position) {
		return mWrappedAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row;
		if (convertView instanceof LinearLayout && convertView.getTag() == GridAdapterWrapper.class) {
			row = (LinearLayout) convertView;
		} else {
			row = mGridLayoutId != 0
					? (LinearLayout) android.view.LayoutInflater.from(parent.getContext()).inflate(mGridLayoutId, parent, false)
					: new LinearLayout(parent.getContext());
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setTag(GridAdapterWrapper.class);
		}
		int edge = mPadding >= 0 ? mPadding : mHorizontalSpace;
		int outer = mTopPadding >= 0 ? mTopPadding : mVerticalSpace;
		int top = position == 0 ? outer : mVerticalSpace;
		int bottom = position == getCount() - 1 ? outer : 0;
		row.setPadding(edge, top, edge, bottom);

		int count = mWrappedAdapter.getCount();
		for (int i = 0; i < mColumnCount; i++) {
			FrameLayout cell;
			if (i < row.getChildCount()) {
				cell = (FrameLayout) row.getChildAt(i);
			} else {
				cell = new FrameLayout(parent.getContext());
				row.addView(cell);
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			lp.leftMargin = i == 0 ? 0 : mHorizontalSpace;
			cell.setLayoutParams(lp);

			final int itemPos = position * mColumnCount + i;
			if (itemPos < count) {
				View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
				final View child = mWrappedAdapter.getView(itemPos, old, cell);
				if (child != old) {
					cell.removeAllViews();
					if (child.getParent() instanceof ViewGroup) {
						((ViewGroup) child.getParent()).removeView(child);
					}
					cell.addView(child);
				}
				cell.setVisibility(View.VISIBLE);
				if (mListener != null) {
					cell.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mListener != null) {
								mListener.onGridItemClicked(GridAdapterWrapper.this, child, itemPos);
							}
						}
					});
				} else {
					cell.setOnClickListener(null);
					cell.setClickable(false);
				}
			} else {
				cell.setOnClickListener(null);
				cell.setClickable(false);
				cell.setVisibility(View.INVISIBLE);
			}
		}
		return row;
	}
}

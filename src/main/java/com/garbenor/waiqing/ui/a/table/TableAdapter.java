package com.garbenor.waiqing.ui.a.table;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Shows a TableSetAdapter as the rows of a list: the first row is the table's header (row -1),
 * then one list row per table row. Each list row holds the cells of the columns -1..n-1 side by
 * side. The first getNumberOfFixedColumns() columns (the row-name column by default) stay in
 * place; the others scroll sideways, all rows together, when a row is dragged sideways.
 */
public class TableAdapter extends BaseAdapter{

	private final TableSetAdapter<?>	mTableSetAdapter;
	private int							mFixedColumns = 1;
	private int							mScrollX;
	private final WeakHashMap<RowView, Boolean> mRowViews = new WeakHashMap<RowView, Boolean>();

	public TableAdapter(TableSetAdapter<?> adapter){
		mTableSetAdapter = adapter;
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	public TableSetAdapter<?> getTableSetAdapter(){
		return mTableSetAdapter;
	}

	/**
	 * How many columns, from column -1 on, stay in place while the others scroll.
	 */
	public void setNumberOfFixedColumns(int count){
		mFixedColumns = Math.max(0, count);
		for(RowView rv : mRowViews.keySet()){
			rv.requestLayout();
		}
	}

	public int getNumberOfFixedColumns(){
		return mFixedColumns;
	}

	@Override
	public int getCount() {
		// no rows: no table (not even its head, whose titles may come with the rows)
		return mTableSetAdapter.getRowCount() > 0 ? mTableSetAdapter.getRowCount() + 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : mTableSetAdapter.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowView rv = convertView instanceof RowView ? (RowView)convertView : new RowView(parent.getContext());
		mRowViews.put(rv, Boolean.TRUE);
		rv.bind(position - 1);
		return rv;
	}

	private int getTableWidth(){
		int width = 0;
		for(int c = -1; c < mTableSetAdapter.getColumnCount(); c++){
			width += mTableSetAdapter.getWidth(c);
		}
		return width;
	}

	/**
	 * Scrolls the scrolling columns to x (as far as the table goes beyond viewWidth).
	 */
	public void scrollTo(int x, int viewWidth){
		scrollBy(x - mScrollX, viewWidth);
	}

	private void scrollBy(int dx, int viewWidth){
		int max = Math.max(0, getTableWidth() - viewWidth);
		int x = Math.max(0, Math.min(max, mScrollX + dx));
		if(x != mScrollX){
			mScrollX = x;
			for(RowView rv : mRowViews.keySet()){
				rv.requestLayout();
			}
		}
	}

	/**
	 * One table row: a cell per column, reused by its view type when the row is rebound.
	 */
	private class RowView extends ViewGroup{

		private int							mRow;
		private final List<View>			mCells = new ArrayList<View>();
		private final List<Integer>			mCellColumns = new ArrayList<Integer>();
		private final List<Integer>			mCellTypes = new ArrayList<Integer>();
		private final int					mTouchSlop;
		private float						mDownX;
		private float						mDownY;
		private float						mLastX;
		private boolean						mDragging;

		public RowView(Context context) {
			super(context);
			mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		void bind(int row){
			mRow = row;
			SparseArray<List<View>> scrap = new SparseArray<List<View>>();
			for(int i = 0; i < mCells.size(); i++){
				List<View> views = scrap.get(mCellTypes.get(i));
				if(views == null){
					views = new ArrayList<View>();
					scrap.put(mCellTypes.get(i), views);
				}
				views.add(mCells.get(i));
			}
			removeAllViews();
			mCells.clear();
			mCellColumns.clear();
			mCellTypes.clear();
			int columns = mTableSetAdapter.getColumnCount();
			// scrolled cells first, so that the fixed ones are drawn over them
			for(int pass = 0; pass < 2; pass++){
				for(int c = -1; c < columns; c++){
					boolean fixed = c + 1 < mFixedColumns;
					if(fixed != (pass == 1)){
						continue;
					}
					int type = mTableSetAdapter.getItemViewType(row, c);
					List<View> views = scrap.get(type);
					View convert = views != null && !views.isEmpty() ? views.remove(0) : null;
					View cell = mTableSetAdapter.getView(row, c, convert, this);
					mCells.add(cell);
					mCellColumns.add(c);
					mCellTypes.add(type);
					addView(cell);
				}
			}
			requestLayout();
		}

		private int getLeft(int column){
			int x = 0;
			for(int c = -1; c < column; c++){
				x += mTableSetAdapter.getWidth(c);
			}
			return x;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int height = mTableSetAdapter.getHeight(mRow);
			for(int i = 0; i < mCells.size(); i++){
				mCells.get(i).measure(
						MeasureSpec.makeMeasureSpec(mTableSetAdapter.getWidth(mCellColumns.get(i)), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 
					getTableWidth() : MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			for(int i = 0; i < mCells.size(); i++){
				int column = mCellColumns.get(i);
				int x = getLeft(column);
				if(column + 1 >= mFixedColumns){
					x -= mScrollX;
				}
				View cell = mCells.get(i);
				cell.layout(x, 0, x + cell.getMeasuredWidth(), cell.getMeasuredHeight());
			}
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return handleDrag(ev) || super.onInterceptTouchEvent(ev);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			handleDrag(ev);
			return true;
		}

		private boolean handleDrag(MotionEvent ev){
			switch(ev.getActionMasked()){
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = ev.getX();
				mDownY = ev.getY();
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if(!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop 
						&& Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY)){
					mDragging = true;
					if(getParent() != null){
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				if(mDragging){
					scrollBy((int)(mLastX - ev.getX()), getWidth());
				}
				mLastX = ev.getX();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				boolean was = mDragging;
				mDragging = false;
				return was;
			}
			return mDragging;
		}
	}
}

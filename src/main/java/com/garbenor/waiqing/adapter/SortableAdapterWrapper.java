/*
 * Wraps a swappable list adapter so a row can be long-pressed, on the row itself or on a handle
 * view inside it, and dragged to a new place. A long press hides the row and floats a
 * half-transparent bitmap copy of it over the activity content. The list's touch listener then
 * moves that copy and swaps items in the wrapped adapter one step at a time as the finger crosses
 * row midpoints. For each shifted position it queues a slide animation, which getView plays when
 * the row is rebound. Lifting or cancelling removes the copy, and add/remove animation calls are
 * passed on to the adapter given to setAnimatableAdapter.
 */
package com.garbenor.waiqing.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.adapter.AnimatableAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class SortableAdapterWrapper 
						extends AdapterWrapper implements View.OnLongClickListener,View.OnTouchListener,AnimatableAdapter{
	
	public static interface Swapable extends ListAdapter{
		public void swapItem(int start, int end);
	}
	
	private static class AnimateInfo{
		public AnimateInfo(int startY) {
			super();
			this.startY = startY;
		}

		int startY;
	}

	/**
	 * Position being dragged, or -1 when idle; onTouch ignores moves while this is negative.
	 */
	private int mDragPos = -1;
	/**
	 * Keyed by row view hashCode, giving the position that view was last bound to, so onTouch can
	 * tell which item lies under the finger.
	 */
	private SparseIntArray mMapViewIdToPos = new SparseIntArray();
	/**
	 * Pending one-shot slide animations keyed by position; getView removes each entry as it plays
	 * it.
	 */
	private SparseArray<AnimateInfo> mMapPosToAnimateInfo = new SparseArray<SortableAdapterWrapper.AnimateInfo>();
	/**
	 * mDownX of zero means the anchor for the current drag has not been taken yet.
	 */
	private float mDownX,mDownY;
	private ImageView mImageViewDrag;
	/**
	 * Top of the floating image at drag start, in its parent's coordinates.
	 */
	private int mDragViewStartY;
	private ListView mListView;
	private Swapable mSwapable;
	private AnimatableAdapter mAnimatableAdapter;
	
	/**
	 * Zero means the whole row takes the long press.
	 */
	private int mSortViewId;
	
	public SortableAdapterWrapper(Swapable wrapped, ListView lv) {
		super(wrapped);
		mSwapable = wrapped;
		mListView = lv;
		// Replaces whatever touch listener the list already had.
		mListView.setOnTouchListener(this);
	}
	
	public SortableAdapterWrapper setSortViewId(int viewId){
		mSortViewId = viewId;
		return this;
	}
	
	@Override
	public void playAddAnimation(int pos, BaseAdapter adapter) {
		if(mAnimatableAdapter != null){
			mAnimatableAdapter.playAddAnimation(pos, this);
		}
	}

	@Override
	public void playRemoveAnimation(int pos, BaseAdapter adapter) {
		if(mAnimatableAdapter != null){
			mAnimatableAdapter.playRemoveAnimation(pos, this);
		}
	}

	@Override
	public void setAnimatableAdapter(AnimatableAdapter adapter) {
		mAnimatableAdapter = adapter;
		// Passes this wrapper down so the inner adapter reports through it.
		if(mWrappedAdapter instanceof AnimatableAdapter){
			((AnimatableAdapter)mWrappedAdapter).setAnimatableAdapter(this);
		}
	}

	@Override
	public void setAbsListView(AbsListView listView) {
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// The listener is attached only to newly created rows; recycled views already carry it.
		if(convertView == null){
			view = super.getView(position, null, parent);
			if(mSortViewId == 0){
				view.setOnLongClickListener(this);
			}else{
				view.findViewById(mSortViewId).setOnLongClickListener(this);
			}
		}else{
			view = super.getView(position, convertView, parent);
		}
		mMapViewIdToPos.put(view.hashCode(), position);
		if(mSortViewId != 0){
			View viewSort = view.findViewById(mSortViewId);
			// The same tag key holds the row view on the handle and the position on the row, which
			// onLongClick and startDrag rely on.
			viewSort.setTag(R.id.tv, view);
		}
		view.setTag(R.id.tv, position);
		// Keeps the dragged slot hidden on every rebind until the drag ends.
		if(position == mDragPos){
			view.setVisibility(View.INVISIBLE);
		}else{
			view.setVisibility(View.VISIBLE);
		}
		AnimateInfo info = mMapPosToAnimateInfo.get(position);
		if(info != null){
			mMapPosToAnimateInfo.remove(position);
			// startY counts rows, e.g. AnimateInfo(1) on a 60px row starts at 60 and slides to 0,
			// so the row appears to come up from the slot below.
			ObjectAnimator.ofFloat(view, "translationY", info.startY * view.getHeight(),0f)
						.setDuration(200)
						.start();
		}
		
		return view;
	}
	
	@Override
	public boolean onLongClick(View view) {
		if(mSortViewId != 0){
			// A handle's tag holds its row, so the drag always starts from the full row.
			view = (View) view.getTag(R.id.tv);
		}
		startDrag(view);
		return true;
	}

	public void startDrag(View view){
		mDragPos = (Integer)view.getTag(R.id.tv);
		// Zeroed so the first move after the long press re-anchors the drag.
		mDownX = mDownY = 0;
		view.setVisibility(View.INVISIBLE);
		// The row's context must be an Activity, or this cast throws.
		Activity a = (Activity) view.getContext();
		mImageViewDrag = new ImageView(view.getContext());
		Bitmap bmp = getBitmapFromView(view);
		if(bmp == null){
			mImageViewDrag.setBackgroundColor(Color.BLACK);
		}else{
			mImageViewDrag.setImageBitmap(bmp);
		}
		mImageViewDrag.setImageBitmap(getBitmapFromView(view));
		ViewHelper.setAlpha(mImageViewDrag, 0.5f);
		a.addContentView(mImageViewDrag,new FrameLayout.LayoutParams(view.getMeasuredWidth(), view.getMeasuredHeight()));
		// Adds the list's offset within the content parent to the row's top inside the list.
		ViewHelper.setY(mImageViewDrag, mDragViewStartY = (view.getTop() + WUtils.getViewTop(mListView, (View) mImageViewDrag.getParent())));
	}
	
	Bitmap getBitmapFromView(View view){
		Bitmap ret = null;
		try {
			ret = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(ret);
			view.draw(canvas);
		} catch (OutOfMemoryError e) {
			// Running out of memory yields null, not a crash.
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		float currX = event.getX();
		float currY = event.getY();
		if(action == MotionEvent.ACTION_DOWN){
			mDownX = currX;
			mDownY = currY;
			// Returning false lets the list still see taps and long presses.
			return false;
		}else if(action == MotionEvent.ACTION_MOVE){
			if(mDragPos < 0){
				return false;
			}else{
				// The first move only records the anchor, so the image does not jump.
				if(mDownX == 0){
					mDownX = currX;
					mDownY = currY;
					return true;
				}
				ViewHelper.setX(mImageViewDrag, currX - mDownX);
				ViewHelper.setY(mImageViewDrag, mDragViewStartY + (currY - mDownY));
				int pos = mListView.pointToPosition((int)currX, (int)currY);
				View view = mListView.getChildAt(pos - mListView.getFirstVisiblePosition());
				// no child under the finger (e.g. below the last item)
				int tag = view == null ? -1 : mMapViewIdToPos.get(view.hashCode());
				// Example: dragging position 2 over row 5 above its midpoint gives tag 4, swaps
				// (2,3) and (3,4), queues upward slides for 2 and 3, and sets mDragPos to 4.
				if(tag != mDragPos && tag >= 0){
					if(tag > mDragPos){
						if(currY < view.getTop() + view.getHeight() / 2){
							tag --;
						}
						if(tag != mDragPos){
							for(int i = mDragPos;i < tag;i++){
								mSwapable.swapItem(i, i + 1);
								mMapPosToAnimateInfo.put(i, new AnimateInfo(1));
							}
							mDragPos = tag;
							((BaseAdapter)mSwapable).notifyDataSetChanged();
						}
					}else{
						if(currY > view.getTop() + view.getHeight() / 2){
							tag ++;
						}
						if(tag != mDragPos){
							for(int i = mDragPos ;i > tag;i--){
								mSwapable.swapItem(i, i - 1);
								mMapPosToAnimateInfo.put(i, new AnimateInfo(-1));
							}
							mDragPos = tag;
							((BaseAdapter)mSwapable).notifyDataSetChanged();
						}
					}
				}
			
				// Auto-scroll: a finger below the top of the last visible row scrolls one item
				// down if more exist, while one above the bottom of the first row scrolls one up.
				view = mListView.getChildAt(mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition());
				if(view != null){
					if(currY > view.getTop()){
						if(mListView.getCount() - 1 > mListView.getLastVisiblePosition()){
							mListView.smoothScrollToPosition(mListView.getLastVisiblePosition() + 1);
						}
					}else{
						view = mListView.getChildAt(0);
						if(view != null && currY < view.getBottom()){
							if(mListView.getFirstVisiblePosition() > 0){
								mListView.smoothScrollToPosition(mListView.getFirstVisiblePosition() - 1);
							}
						}
					}
				}
				return true;
			}
		}
		else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
			// Only an active drag consumes the release, so plain taps still fall through.
			if(mImageViewDrag != null){
				mDragPos = -1;
				WUtils.removeViewFromParent(mImageViewDrag);
				mListView.invalidateViews();
				mImageViewDrag = null;
				return true;
			}
		}
		return false;
	}
}

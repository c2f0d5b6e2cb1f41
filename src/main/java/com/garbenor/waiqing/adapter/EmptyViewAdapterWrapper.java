/*
 * Wraps a ListAdapter and appends one extra row, an inflated "no result" view, after the wrapped
 * rows while that view is visible. With auto mode on, every getCount call shows the empty view if
 * the wrapped adapter has no rows and hides it otherwise. The empty row gets its own view type so
 * it is never recycled into a wrapped row. To make it fill the list, getView registers a pre-draw
 * listener; onPreDraw removes it, records the empty view's top and notifies, and the next getView
 * sets its minimum height from the enclosing AdapterView's measured height.
 */
package com.garbenor.waiqing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_core.R;

public class EmptyViewAdapterWrapper extends AdapterWrapper implements ViewTreeObserver.OnPreDrawListener{

	/**
	 * Inflated lazily by the first showEmptyView call and reused afterwards.
	 */
	private View mEmptyView;
	private Context mContext;
	private CharSequence mEmptyText;
	private int mEmptyViewTop;	
	private boolean mTopGetted;
	/**
	 * False means the empty view's top still has to be read at the next pre-draw.
	 */
	private boolean mMeasured;
	/**
	 * Ensures only one pre-draw listener is registered at a time.
	 */
	private boolean mAddOnPreDrawed;
	private ViewTreeObserver mObserver;
	
	private boolean mAutoShowEmpty = true;
	
	public EmptyViewAdapterWrapper(Context context,ListAdapter wrapped) {
		super(wrapped);
		this.mContext = context;
	}
	
	public EmptyViewAdapterWrapper setAutoShowEmpty(boolean bAuto){
		this.mAutoShowEmpty = bAuto;
		return this;
	}
	
	public EmptyViewAdapterWrapper setEmptyText(CharSequence cs){
		mEmptyText = cs;
		if(mEmptyView != null){
			internalSetEmptyText();
		}
		return this;
	}
	
	public EmptyViewAdapterWrapper showEmptyView(){
		if(mEmptyView == null){
			mEmptyView = SystemUtils.inflate(mContext, R.layout.xlibrary_view_no_search_result);
			internalSetEmptyText();
			// The count grows by one row, so the list must refresh.
			notifyDataSetChanged();
		}else if(mEmptyView.getVisibility() != View.VISIBLE){
			mEmptyView.setVisibility(View.VISIBLE);
			notifyDataSetChanged();
		}
		return this;
	}
	
	public EmptyViewAdapterWrapper hideEmptyView(){
		if(mEmptyView != null && mEmptyView.getVisibility() == View.VISIBLE){
			mEmptyView.setVisibility(View.GONE);
			notifyDataSetChanged();
		}
		return this;
	}
	
	private void internalSetEmptyText(){
		TextView tv = (TextView)mEmptyView.findViewById(R.id.tv);
		tv.setText(mEmptyText);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		// The extra row sits at the index equal to the wrapped count, e.g. position 0 when the
		// wrapped adapter is empty.
		if(position == super.getCount()){
			// The pre-draw listener is registered on the parent until the next pre-draw, to read the
			// empty view's top after layout.
			if(mAddOnPreDrawed == false){
				mAddOnPreDrawed = true;
				mObserver = parent.getViewTreeObserver();
				mObserver.addOnPreDrawListener(this);
			}
			int height = getListViewHeight(parent);
			if(mTopGetted && height != 0){
				// For example, a list 800 pixels high with the empty view's top at 100 gives a
				// minimum height of 600.
				mEmptyView.setMinimumHeight(height - mEmptyViewTop * 2);
				mEmptyView.requestLayout();
			}else{
				// Forces the top to be re-read at the next pre-draw.
				mMeasured = false;
			}
			view = mEmptyView;
		}else{
			view = super.getView(position, convertView, parent);
		}
		return view;
	}
	
	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The empty row uses the wrapped adapter's type count as its type, the first index the
		// wrapped types don't use.
		return position == super.getCount() ? super.getViewTypeCount() : super.getItemViewType(position);
	}
	
	@Override
	public int getCount() {
		int realCount = super.getCount();
		if(mAutoShowEmpty){
			if(realCount <= 0){
				// getCount has side effects: showing or hiding here may itself call
				// notifyDataSetChanged.
				showEmptyView();
			}else{
				hideEmptyView();
			}
		}
		if(mEmptyView != null && mEmptyView.getVisibility() == View.VISIBLE){
			++realCount;
		}
		return realCount;
	}
	
	@Override
	public boolean onPreDraw() {
		if(mObserver != null && mObserver.isAlive()){
			// Removed once fired, so each registration measures at most once.
			mObserver.removeOnPreDrawListener(this);
		}
		mObserver = null;
		mAddOnPreDrawed = false;
		if(mEmptyView != null && mEmptyView.getVisibility() == View.VISIBLE && mMeasured == false){
			mMeasured = true;
			mEmptyViewTop = mEmptyView.getTop();
			mTopGetted = true;
			// Triggers another getView pass, which now sizes the empty view with the recorded top.
			notifyDataSetChanged();
		}
		// Returning true lets the current draw go ahead.
		return true;
	}
	
	/**
	 * Walks up from the parent to the nearest AdapterView and returns its measured height, or 0 if
	 * there is none, which makes getView skip sizing.
	 */
	private int getListViewHeight(ViewGroup parent){
		ViewGroup temp = parent;
		while(true){
			if(temp == null || temp instanceof AdapterView){
				break;
			}
			else{
				temp = temp.getParent() instanceof ViewGroup ? (ViewGroup)temp.getParent() : null;
			}
		}
		return temp != null ? temp.getMeasuredHeight() : 0;
	}
}

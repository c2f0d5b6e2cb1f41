/*
 * Wraps a list adapter and appends one extra row after the wrapped items, holding an empty-state
 * view. getCount decides on each call whether that row is present: with auto mode on it shows the
 * view when the wrapped adapter is empty and hides it otherwise, and the row is counted only while
 * the view is visible. The view is built by an EmptyViewCreator and sized by an
 * EmptyViewLayoutProvider, each defaulting to a built-in implementation when none is set. The
 * extra row has its own view type, one past the wrapped adapter's types, so it is never offered to
 * the wrapped adapter for recycling.
 */
package com.garbenor.waiqing.adapter.wrapper;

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

public class EmptyViewAdapterWrapper extends AdapterWrapper{
	
	private EmptyViewCreator mEmptyViewCreator;
	private EmptyViewLayoutProvider mEmptyViewLayoutProvider;
	
	/**
	 * When true, getCount itself shows or hides the empty view based on whether the wrapped
	 * adapter is empty.
	 */
	private boolean mAutoShowEmpty = true;
	
	private Context mContext;
	private View mEmptyView;
	private CharSequence mEmptyText;

	public EmptyViewAdapterWrapper(Context context , ListAdapter adapter) {
		super(adapter);
		mContext = context;
	}
	
	public EmptyViewAdapterWrapper setEmptyViewCreator(EmptyViewCreator c){
		mEmptyViewCreator = c;
		return this;
	}
	
	public EmptyViewAdapterWrapper setEmptyViewLayoutProvider(EmptyViewLayoutProvider e){
		mEmptyViewLayoutProvider = e;
		return this;
	}
	
	public EmptyViewAdapterWrapper setAutoShowEmpty(boolean auto){
		mAutoShowEmpty = auto;
		return this;
	}
	
	public EmptyViewAdapterWrapper setEmptyText(CharSequence cs){
		mEmptyText = cs;
		// Before the view exists the text is only stored; showEmptyView applies it right after
		// creating the view.
		if(mEmptyView != null){
			internalSetEmptyText();
		}
		return this;
	}
	
	public EmptyViewAdapterWrapper showEmptyView(){
		// The view is created once and afterwards only toggled between VISIBLE and GONE; each real
		// change calls notifyDataSetChanged so the row count is recomputed.
		if(mEmptyView == null){
			if(mEmptyViewCreator == null){
				mEmptyViewCreator = new SimpleEmptyViewCreator();
			}
			mEmptyView = mEmptyViewCreator.onCreateEmptyView(mContext);
			internalSetEmptyText();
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
	
	public boolean isAutoShowEmpty(){
		return mAutoShowEmpty;
	}
	
	private void internalSetEmptyText(){
		mEmptyViewCreator.setEmptyText(mEmptyView, mEmptyText);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The position equal to the wrapped count is the appended row; convertView is ignored and
		// the same single empty view is returned every time.
		if(position == super.getCount()){
			if(mEmptyViewLayoutProvider == null){
				mEmptyViewLayoutProvider = new ListEmptyViewLayoutProvider();
			}
			mEmptyViewLayoutProvider.onGetView(this,mEmptyView, parent);
			return mEmptyView;
		}
		return super.getView(position, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount()+1;
	}

	@Override
	public int getItemViewType(int position) {
		if(position == super.getCount()){
			// Wrapped types run from 0 to n-1, so n is a free index for the empty row.
			return super.getViewTypeCount();
		}
		return super.getItemViewType(position);
	}
	
	@Override
	public boolean isEmpty() {
		// Asks the wrapped adapter directly, so the appended empty row never makes this wrapper
		// look non-empty.
		return getWrappedAdapter().isEmpty();
	}

	@Override
	public int getCount() {
		int count = super.getCount();
		// Show and hide only notify when visibility actually changes, so a repeated getCount with
		// unchanged data fires no further notification.
		if(mAutoShowEmpty){
			if(isEmpty()){
				showEmptyView();
			}else{
				hideEmptyView();
			}
		}
		if(mEmptyView != null && mEmptyView.getVisibility() == View.VISIBLE){
			count += 1;
		}
		return count;
	}



	public static class SimpleEmptyViewLayoutProvider implements EmptyViewLayoutProvider{

		@Override
		public void onGetView(EmptyViewAdapterWrapper adapter , View emptyView, ViewGroup parent) {
			
		}
		
	}
	
	/**
	 * Stretches the empty view to fill the list: a pre-draw pass records the view's top offset,
	 * then the next getView sets a minimum height of list height minus twice that top, e.g. a list
	 * 800 px tall with the view at top 100 gives 600.
	 */
	public static class ListEmptyViewLayoutProvider implements EmptyViewLayoutProvider , ViewTreeObserver.OnPreDrawListener{
		
		private EmptyViewAdapterWrapper mAdapterWrapper;
		private View mEmptyView;
		private int mEmptyViewTop;
		private boolean mMeasured;
		private boolean mAddOnPreDrawed;
		private boolean mTopGetted;
		
		@Override
		public void onGetView(EmptyViewAdapterWrapper adapter , View emptyView, ViewGroup parent) {
			mEmptyView = emptyView;
			mAdapterWrapper = adapter;
			if(!mAddOnPreDrawed){
				mAddOnPreDrawed = true;
				parent.getViewTreeObserver().addOnPreDrawListener(this);
			}
			int height = getListViewHeight(parent);
			// While no top has been recorded, or the list reports zero height, clearing mMeasured
			// makes the next pre-draw record the top again.
			if(!mTopGetted || height == 0){
				mMeasured = false;
			}else{
				mEmptyView.setMinimumHeight(height - mEmptyViewTop*2);
				mEmptyView.requestLayout();
			}
		}
		
		/**
		 * Returns 0 when no AdapterView ancestor is found, which leaves the empty view unsized.
		 */
		private int getListViewHeight(ViewGroup parent){
			// walk up the hierarchy to the enclosing AdapterView
			ViewGroup root = null;
			ViewGroup current = parent;
			while(current != null){
				if(current instanceof AdapterView){
					root = current;
					break;
				}
				current = current.getParent() instanceof ViewGroup ? (ViewGroup) current.getParent() : null;
			}
			
			if(root != null){
				return root.getMeasuredHeight();
			}
			return 0;
		}

		@Override
		public boolean onPreDraw() {
			if(mEmptyView != null && mEmptyView.getVisibility() == View.VISIBLE){
				if(!mMeasured){
					mMeasured = true;
					mEmptyViewTop = mEmptyView.getTop();
					mTopGetted = true;
					// Forces another getView pass so the newly recorded top is applied; drawing is
					// never cancelled, since true is returned in every case.
					mAdapterWrapper.notifyDataSetChanged();
					return true;
				}
			}
			return true;
		}
		
	}
	
	public static class SimpleEmptyViewCreator implements EmptyViewCreator{

		@Override
		public View onCreateEmptyView(Context context) {
			return SystemUtils.inflate(context, R.layout.xlibrary_view_no_search_result);
		}

		@Override
		public void setEmptyText(View emptyView,
				CharSequence cs) {
			((TextView)emptyView.findViewById(R.id.tv)).setText(cs);
		}
	}
	
	public static interface EmptyViewCreator{
		public View onCreateEmptyView(Context context);
		public void setEmptyText(View emptyView,CharSequence cs);
	}
	
	public static interface EmptyViewLayoutProvider{
		public void onGetView(EmptyViewAdapterWrapper adapter , View emptyView,ViewGroup parent);
	}
}

/*
 * Wraps a ListAdapter so that every row sits inside a swipe-library SwipeLayout with id R.id.sl,
 * which reveals a menu inflated from mSwipLayoutId. For new rows, getView asks a
 * SwipeSlipTypeProvider (left-slip by default) to build the container and lets a
 * SwipeLayoutUpdater wire up the menu once. On every call, getView binds the row to the item
 * manager that tracks open rows, sets whether this item may swipe, retags the menu, and has the
 * provider bind the wrapped adapter's content view. The layout id and the updater's init hook are
 * used only when a row is created, so the setters, which return this for chaining, belong before
 * the list shows rows. The remaining public methods pass open and close state through to the item
 * manager.
 */
package com.garbenor.waiqing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.implments.SwipeItemMangerImpl;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.util.Attributes;
import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_core.R;

import java.util.List;

public class SwipAdapterWrapper extends AdapterWrapper implements SwipeAdapterInterface{

	public static interface SwipeEnableCallback{
		public boolean isSwipeEnable(Object o,int pos);
	}
	
	public static interface SwipeSlipTypeProvider{
		public View onCreateConvertView(AdapterWrapper aw,int position, View menuView, ViewGroup parent);

		public void onUpdateConvertView(AdapterWrapper aw, int position, View contentView, SwipeLayout swipeLayout, ViewGroup parent);
	}
	
	/**
	 * Puts the menu as the first child of a SwipeLayout, with the row content following it.
	 */
	public static class LeftSlipTypeProvider implements SwipeSlipTypeProvider{

		private boolean mCreateSwipeLayout = true;
		
		public LeftSlipTypeProvider setCreateSwipeLayout(boolean bCreate){
			mCreateSwipeLayout = bCreate;
			return this;
		}
		
		@Override
		public View onCreateConvertView(AdapterWrapper aw,int position, View menuView, ViewGroup parent) {
			View view;
			// Either builds a new SwipeLayout with the menu as its only child, or uses the wrapped
			// adapter's own row, which must contain a SwipeLayout with id sl.
			if(mCreateSwipeLayout){
				SwipeLayout sl = new SwipeLayout(menuView.getContext());
				view = sl;
				sl.setId(R.id.sl);
				sl.addView(menuView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}else{
				view = aw.getWrappedAdapter().getView(position, null, parent);
				SwipeLayout sl = (SwipeLayout) view.findViewById(R.id.sl);
				// A SwipeLayout with more than one child already has a menu at index 0, which is
				// replaced so that only one menu stays.
				if(sl.getChildCount() > 1){
					sl.removeViewAt(0);
				}
				sl.addView(menuView,0,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			return view;
		}

		@Override
		public void onUpdateConvertView(AdapterWrapper aw,int position,View convertView, SwipeLayout swipeLayout, ViewGroup parent) {
			// The row is this provider's own SwipeLayout: child 1 is the content view, created and
			// added on the first bind and rebound after that.
			if(convertView == swipeLayout){
				View view = swipeLayout.getChildAt(1);
				if(view == null){
					view = aw.getWrappedAdapter().getView(position, view, swipeLayout);
					swipeLayout.addView(view);
				}else{
					aw.getWrappedAdapter().getView(position, view, swipeLayout);
				}
			}else{
				// Otherwise the row came from the wrapped adapter, which rebinds it directly.
				aw.getWrappedAdapter().getView(position, convertView, parent);
			}
		}
	}
	
	/**
	 * Puts the content in an outer FrameLayout beneath a SwipeLayout whose surface is an empty
	 * frame, so the menu slides out over the content.
	 */
	public static class SlipOutMenuTypeProvider implements SwipeSlipTypeProvider{

		@Override
		public View onCreateConvertView(AdapterWrapper aw, int position,View menuView, ViewGroup parent) {
			Context context = menuView.getContext();
			FrameLayout flContent = new FrameLayout(context);
			SwipeLayout sl = new SwipeLayout(context);
			sl.setId(R.id.sl);
			flContent.addView(sl, new FrameLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT, 
									ViewGroup.LayoutParams.MATCH_PARENT));
			sl.addView(menuView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			sl.addView(new FrameLayout(context));
			return flContent;
		}

		@Override
		public void onUpdateConvertView(AdapterWrapper aw, int position, View convertView,SwipeLayout swipeLayout, ViewGroup parent) {
			ViewGroup viewContent = (ViewGroup) convertView;
			// More than one child means the content view was already inserted at index 0, below
			// the SwipeLayout, by an earlier bind.
			if(viewContent.getChildCount() > 1){
				aw.getWrappedAdapter().getView(position, viewContent.getChildAt(0), viewContent);
			}else{
				View view = aw.getWrappedAdapter().getView(position, null, viewContent);
				viewContent.addView(view,0);
			}
		}
	}
	
	public static interface SwipeLayoutUpdater{
		public void onInitSwipeLayout(SwipAdapterWrapper swipAdapter,View convertView);
		public void onUpdateSwipeLayout(SwipAdapterWrapper swipAdapter,View convertView,Object item);
	}
	
	/**
	 * Handles a delete button with id tvDelete in the menu. Each row's item is stored as the
	 * button's tag, so the forwarded listener can read which item to delete.
	 */
	public static class DeleteSwipeLayoutCallback implements View.OnClickListener,SwipAdapterWrapper.SwipeLayoutUpdater{
		
		SwipAdapterWrapper mSwipAdapter;
		View.OnClickListener mOnClickListener;
		
		public DeleteSwipeLayoutCallback(View.OnClickListener l){
			mOnClickListener = l;
		}
		
		@Override
		public void onInitSwipeLayout(SwipAdapterWrapper swipAdapter,View convertView) {
			convertView.findViewById(R.id.tvDelete).setOnClickListener(this);
			mSwipAdapter = swipAdapter;
		}

		@Override
		public void onUpdateSwipeLayout(SwipAdapterWrapper swipAdapter,View convertView, Object item) {
			convertView.findViewById(R.id.tvDelete).setTag(item);
		}

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.tvDelete){
				// Closes every open row before forwarding the click; mSwipAdapter is set in
				// onInitSwipeLayout.
				mSwipAdapter.closeAllItems();
				if(mOnClickListener != null){
					mOnClickListener.onClick(v);
				}
			}
		}
	}
	
	/**
	 * The manager finds each row's SwipeLayout through getSwipeLayoutResourceId.
	 */
	private SwipeItemMangerImpl mItemManager = new SwipeItemMangerImpl(this);
	private SwipeEnableCallback mSwipeEnableCallback;
	private SwipeLayoutUpdater mSwipeLayoutUpdater;
	private int mSwipLayoutId;
	private SwipeSlipTypeProvider mSwipeSlipTypeProvider;
	
	public SwipAdapterWrapper(ListAdapter wrapped) {
		super(wrapped);
	}
	
	public SwipAdapterWrapper setSwipeEnableCallback(SwipeEnableCallback cb){
		mSwipeEnableCallback = cb;
		return this;
	}
	
	public SwipAdapterWrapper setSwipeLayoutUpdater(SwipeLayoutUpdater cb){
		mSwipeLayoutUpdater = cb;
		return this;
	}
	
	public SwipAdapterWrapper setSwipSlipTypeProvider(SwipeSlipTypeProvider provider){
		mSwipeSlipTypeProvider = provider;
		return this;
	}
	
	public SwipAdapterWrapper setSwipLayoutId(int layoutId){
		mSwipLayoutId = layoutId;
		return this;
	}
	
	public SwipeItemMangerImpl getItemManager(){
		return mItemManager;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			if(mSwipeSlipTypeProvider == null){
				mSwipeSlipTypeProvider = new LeftSlipTypeProvider();
			}
			View menuView = SystemUtils.inflate(parent.getContext(), mSwipLayoutId);
			convertView = mSwipeSlipTypeProvider.onCreateConvertView(this,position,menuView,parent);
			if(mSwipeLayoutUpdater != null){
				mSwipeLayoutUpdater.onInitSwipeLayout(this, convertView);
			}
		}
		
		// Runs on every bind, so the manager knows which position a recycled layout now shows.
		mItemManager.bind(convertView, position);
		SwipeLayout sl = (SwipeLayout) convertView.findViewById(R.id.sl);
		Object item = getItem(position);
		
		if(mSwipeEnableCallback != null){
			// The callback receives the item from getItem together with its position.
			sl.setSwipeEnabled(mSwipeEnableCallback.isSwipeEnable(item,position));
		}
		if(mSwipeLayoutUpdater != null){
			mSwipeLayoutUpdater.onUpdateSwipeLayout(this, convertView, item);
		}
		mSwipeSlipTypeProvider.onUpdateConvertView(this,position,convertView,sl, parent);
		
		return convertView;
	}
	
	@Override
	public void notifyDatasetChanged(){
		super.notifyDataSetChanged();
	}
	
	public void closeAllItems() {
		mItemManager.closeAllItems();
	}

	public Attributes.Mode getMode() {
		return mItemManager.getMode();
	}

	public void setMode(Attributes.Mode mode) {
		mItemManager.setMode(mode);
	}

	public void openItem(int position) {
		mItemManager.openItem(position);
	}

	public void closeItem(int position) {
		mItemManager.closeItem(position);
	}

	public void closeAllExcept(SwipeLayout layout) {
		mItemManager.closeAllExcept(layout);
	}

	public List<Integer> getOpenItems() {
		return mItemManager.getOpenItems();
	}

	public List<SwipeLayout> getOpenLayouts() {
		return mItemManager.getOpenLayouts();
	}

	public void removeShownLayouts(SwipeLayout layout) {
		mItemManager.removeShownLayouts(layout);
	}

	public boolean isOpen(int position) {
		return mItemManager.isOpen(position);
	}
	
	@Override
	public int getSwipeLayoutResourceId(int position) {
		// Every provider gives its SwipeLayout the id R.id.sl, so the same id serves every
		// position.
		return R.id.sl;
	}
}

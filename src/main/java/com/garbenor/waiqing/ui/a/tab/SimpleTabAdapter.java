/*
 * Keeps two identical tab rows, the list row and a sticky copy, and builds them in step: each
 * added tab gets a view in both. changeTab restyles both rows through the UI provider, then tells
 * the subclass and the screen's TabChangePlugins. The adapter shows the whole bar as a single
 * non-clickable row and returns the same container view every time. The chosen tab is held as an
 * index into mTabs.
 */
package com.garbenor.waiqing.ui.a.tab;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab bar as one row of a list (in a container layout whose R.id.viewContent holds the tabs,
 * else a plain row). A tab's id is its text unless given. Choosing a tab marks it, calls
 * onTabChanged and tells the screen's TabChangePlugins. The sticky copy of the bar, for lists that
 * pin it, mirrors the tabs.
 */
public class SimpleTabAdapter extends HideableAdapter{
	
	private static class Tab{
		String mId;
		String mName;
		TextView mView;
		TextView mStickyView;
	}

	protected BaseActivity		mActivity;
	/**
	 * -1 means no tab is chosen yet; initTab then picks tab 0.
	 */
	protected int				mCurrentTab = -1;
	private int					mContainerLayoutId;
	/**
	 * createTabView and the separator rule apply only to tabs added after a provider is set, while
	 * updateTabView of the current provider restyles all tabs.
	 */
	private Tab2UIProvider		mTabUIProvider = new Tab2UIProvider();
	private List<Tab>			mTabs = new ArrayList<Tab>();
	private View				mContainerView;
	private View				mStickyContainerView;
	private int					mBackgroundResId;
	private int					mContainerViewHeight;
	private List<Integer>		mHideViewIds = new ArrayList<Integer>();
	
	public SimpleTabAdapter(BaseActivity activity){
		this(activity, 0);
	}
	
	public SimpleTabAdapter(BaseActivity activity, int containerLayoutId){
		mActivity = activity;
		mContainerLayoutId = containerLayoutId;
		// Both containers are made here, so every later addTab, setBackground and hideView acts on
		// the pair.
		mContainerView = createContainer(false);
		mStickyContainerView = createContainer(true);
	}
	
	private View createContainer(boolean sticky){
		View v;
		if(mContainerLayoutId != 0){
			v = SystemUtils.inflate(mActivity, mContainerLayoutId);
		}else{
			LinearLayout ll = new LinearLayout(mActivity);
			// The plain row takes the viewContent id so that getTabParent finds the row itself as
			// the tab parent.
			ll.setId(R.id.viewContent);
			v = ll;
		}
		return v;
	}
	
	private LinearLayout getTabParent(View container){
		View v = container.findViewById(R.id.viewContent);
		// The cast is unchecked, so whichever view is found must be a LinearLayout.
		return (LinearLayout)(v != null ? v : container);
	}
	
	public SimpleTabAdapter setTabUIProvider(Tab2UIProvider provider){
		mTabUIProvider = provider;
		return this;
	}
	
	public SimpleTabAdapter addTab(int nameId){
		String name = WUtils.getString(nameId);
		return addTab(name, name);
	}
	
	public SimpleTabAdapter addTab(String id, String name){
		final Tab tab = new Tab();
		tab.mId = id;
		tab.mName = name;
		// This is the tab's position in mTabs, taken before the add. Each view's click passes it
		// to changeTab.
		final int index = mTabs.size();
		tab.mView = addTabView(mContainerView, name, index);
		tab.mStickyView = addTabView(mStickyContainerView, name, index);
		mTabs.add(tab);
		return this;
	}
	
	private TextView addTabView(View container, String name, final int index){
		LinearLayout parent = getTabParent(container);
		// A separator goes before every tab but the first, so three tabs make tab, line, tab,
		// line, tab. With separators, child indexes differ from tab indexes.
		if(mTabUIProvider.isAddVericalLine() && parent.getChildCount() > 0){
			View line = new View(mActivity);
			line.setBackgroundColor(0xFFE5E5E5);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
			// The separator is 1px wide, with 10dp left clear at top and bottom.
			lp.topMargin = lp.bottomMargin = WUtils.dipToPixel(10);
			parent.addView(line, lp);
		}
		TextView tv = mTabUIProvider.createTabView(mActivity, name);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeTab(index);
			}
		});
		// New tabs start unselected; changeTab marks the chosen one.
		mTabUIProvider.updateTabView(tv, false);
		parent.addView(tv, mTabUIProvider.createTabLayoutParams());
		return tv;
	}
	
	public View getTabView(int index){
		return mTabs.get(index).mView;
	}
	
	public View getStickyTabView(int index){
		return mTabs.get(index).mStickyView;
	}
	
	public View getStickyContainerView(){
		return mStickyContainerView;
	}
	
	public void setText(int index, String text){
		Tab tab = mTabs.get(index);
		tab.mName = text;
		tab.mView.setText(text);
		tab.mStickyView.setText(text);
	}
	
	public void setBackground(int resId){
		mBackgroundResId = resId;
		mContainerView.setBackgroundResource(resId);
		mStickyContainerView.setBackgroundResource(resId);
	}
	
	public void hideView(int id){
		mHideViewIds.add(id);
		for(View c : new View[]{mContainerView, mStickyContainerView}){
			View v = c.findViewById(id);
			if(v != null){
				v.setVisibility(View.GONE);
			}
		}
	}
	
	public void setContainerViewHeight(int height){
		mContainerViewHeight = height;
	}
	
	public int getCurrentTab(){
		return mCurrentTab;
	}
	
	public String getCurrentTabId(){
		// Returns null when no tab is chosen or the index is past the list.
		// TabLoadActivityPlugin's lookup then finds no loader.
		return mCurrentTab < 0 || mCurrentTab >= mTabs.size() ? null : mTabs.get(mCurrentTab).mId;
	}
	
	/**
	 * Chooses the first tab (or keeps the chosen one), which starts its load.
	 */
	public void initTab(){
		changeTab(mCurrentTab < 0 ? 0 : mCurrentTab);
	}
	
	public void changeTab(int index){
		// Out-of-range indexes are ignored, so initTab does nothing on a bar with no tabs.
		if(index < 0 || index >= mTabs.size()){
			return;
		}
		mCurrentTab = index;
		for(int i = 0; i < mTabs.size(); ++i){
			Tab tab = mTabs.get(i);
			mTabUIProvider.updateTabView(tab.mView, i == index);
			mTabUIProvider.updateTabView(tab.mStickyView, i == index);
		}
		// This runs even when the index is already current, so the subclass and the plugins are
		// told again.
		onTabChanged(index);
		for(TabChangePlugin p : mActivity.getPlugins(TabChangePlugin.class)){
			p.onTabChanged(this);
		}
	}
	
	protected void onTabChanged(int index){
	}

	@Override
	public int getCount() {
		// The whole bar is one row, shown only while the adapter is shown and has at least one
		// tab.
		return isShow() && mTabs.size() > 0 ? 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return this;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// The row is not a clickable list item; each tab view takes its own clicks.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The one container view is reused for every call. It is first detached from any other
		// parent, because a view can have only one parent.
		if(mContainerView.getParent() instanceof ViewGroup && mContainerView.getParent() != parent){
			((ViewGroup)mContainerView.getParent()).removeView(mContainerView);
		}
		if(mContainerViewHeight > 0){
			mContainerView.setMinimumHeight(mContainerViewHeight);
		}
		return mContainerView;
	}
}

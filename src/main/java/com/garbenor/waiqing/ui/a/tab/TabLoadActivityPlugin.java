/*
 * Ties a tab screen's loaders to its list. Each loader is bound to this plugin when added. The
 * plugin tracks the current loader and the set of tab ids whose load has started. A tab change
 * swaps the content adapter's source, then either rechecks the empty state or starts a refresh.
 * The wrapped pull-down listener runs the intercept plugins and then calls load, which marks the
 * tab and calls its onLoad. Loaders hand results back through onDatasLoaded into their set
 * adapter, and ContentAdapter forwards that adapter's changes to the list.
 */
package com.garbenor.waiqing.ui.a.tab;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.ActivityPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The lists of a tab screen: each tab has a loader with its own adapter and empty text. The
 * current tab's adapter is the list's content; a tab loads when first shown, when marked for
 * refresh, and on each pull-down, unless a RefreshDataInterceptPlugin holds the load back.
 */
public class TabLoadActivityPlugin extends ActivityPlugin<PullToRefreshActivity> 
	implements TabChangePlugin, PullToRefreshPlugin.PullDownToRefreshPlugin{
	
	/**
	 * One tab's data: loaded into its set adapter, shown through its adapter (the set adapter
	 * unless another is given).
	 */
	public static abstract class TabLoader{
		private String				mId;
		private String				mName;
		private SimpleEmptyViewProvider mEmptyViewProvider;
		private BaseAdapter			mAdapter;
		private SetBaseAdapter<?>	mSetAdapter;
		/**
		 * Set by addTabLoader. Until then it is null, and requestRefreshData and the empty check
		 * do nothing.
		 */
		TabLoadActivityPlugin		mPlugin;
		
		public TabLoader(String id){
			mId = id;
		}
		
		public String getId(){
			return mId;
		}
		
		public String getName(){
			return mName;
		}
		
		public TabLoader setName(String name){
			mName = name;
			return this;
		}
		
		public TabLoader setEmptyViewProvider(SimpleEmptyViewProvider provider){
			mEmptyViewProvider = provider;
			return this;
		}
		
		public SimpleEmptyViewProvider getEmptyViewProvider(){
			return mEmptyViewProvider;
		}
		
		public TabLoader setAdapter(BaseAdapter adapter){
			mAdapter = adapter;
			return this;
		}
		
		public BaseAdapter getAdapter(){
			// A given adapter wins. Without one, the set adapter both holds and shows the data.
			return mAdapter != null ? mAdapter : mSetAdapter;
		}
		
		public TabLoader setSetAdapter(SetBaseAdapter<?> adapter){
			mSetAdapter = adapter;
			return this;
		}
		
		public SetBaseAdapter<?> getSetAdapter(){
			return mSetAdapter;
		}
		
		/**
		 * Loads now, whatever the intercept plugins say (they call this once they let it go).
		 */
		public void requestRefreshData(){
			if(mPlugin != null){
				// Goes straight to load, skipping the intercept plugins, and marks the tab as
				// loaded.
				mPlugin.load(this, mPlugin.mActivity.getPullToRefreshPlugin());
			}
		}
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		protected void onDatasLoaded(List<?> datas){
			if(mSetAdapter != null){
				((SetBaseAdapter)mSetAdapter).replaceAll(datas == null ? new ArrayList<Object>() : datas);
			}
			// Only the shown tab's result updates the empty state, so a late answer for another
			// tab leaves the screen alone.
			if(mPlugin != null && mPlugin.mCurrent == this){
				mPlugin.mActivity.getPullToRefreshPlugin().checkNoResult();
			}
		}
		
		/**
		 * Starts the load, as part of the list's refresh.
		 */
		protected abstract void onLoad(PullToRefreshPlugin<?> plugin);
	}
	
	private List<TabLoader>		mTabLoaders = new ArrayList<TabLoader>();
	/**
	 * Ids of tabs whose load has started. A tab is added before onLoad runs, so a failed load
	 * still counts until setNeedRefresh removes it.
	 */
	private Set<String>			mLoaded = new HashSet<String>();
	/**
	 * Holds the first added loader until a tab change picks another.
	 */
	TabLoader					mCurrent;
	private ContentAdapter		mContentAdapter = new ContentAdapter();
	
	public TabLoadActivityPlugin addTabLoader(TabLoader loader){
		loader.mPlugin = this;
		mTabLoaders.add(loader);
		if(mCurrent == null){
			mCurrent = loader;
		}
		return this;
	}
	
	public List<TabLoader> getTabLoaders(){
		return mTabLoaders;
	}
	
	public TabLoader findTabLoader(String id){
		for(TabLoader loader : mTabLoaders){
			// If ids repeat, the first loader with that id wins.
			if(loader.getId().equals(id)){
				return loader;
			}
		}
		return null;
	}
	
	public TabLoader getCurrentTabLoader(){
		return mCurrent;
	}
	
	/**
	 * Puts the current tab's list in the section adapter.
	 */
	public void createWithSectionAdapter(SectionAdapter sectionAdapter){
		sectionAdapter.addSection(mContentAdapter);
	}
	
	/**
	 * The tab loads again when it is next shown (now, if it is shown).
	 */
	public void setNeedRefresh(String tabId){
		mLoaded.remove(tabId);
		// Other tabs only lose their mark, and they load when next shown.
		if(mCurrent != null && mCurrent.getId().equals(tabId) && mActivity != null){
			mActivity.startRefresh();
		}
	}
	
	@Override
	public void onTabChanged(SimpleTabAdapter adapter) {
		TabLoader loader = findTabLoader(adapter.getCurrentTabId());
		if(loader == null){
			return;
		}
		mCurrent = loader;
		// Makes the list read the new tab's adapter at once.
		mContentAdapter.notifyDataSetChanged();
		if(loader.getEmptyViewProvider() != null){
			loader.getEmptyViewProvider().onShowTab(mActivity);
		}
		if(mLoaded.contains(loader.getId())){
			mActivity.getPullToRefreshPlugin().checkNoResult();
		}else{
			// The load itself runs from the wrapped pull-down listener below, so the intercept
			// plugins apply.
			mActivity.startRefresh();
		}
	}
	
	void load(TabLoader loader, PullToRefreshPlugin<?> plugin){
		// The tab is marked before onLoad, so it loads again only after setNeedRefresh.
		mLoaded.add(loader.getId());
		loader.onLoad(plugin);
	}
	
	@Override
	public PullToRefreshPlugin.PullToRefreshListener onWrapPullDownToRefresh(final PullToRefreshPlugin<?> plugin,
			final PullToRefreshPlugin.PullToRefreshListener l) {
		return new PullToRefreshPlugin.PullToRefreshListener() {
			@Override
			public void onPullDownToRefresh() {
				// The wrapped listener runs first, then this tab's load.
				if(l != null){
					l.onPullDownToRefresh();
				}
				TabLoader loader = mCurrent;
				if(loader == null){
					return;
				}
				for(RefreshDataInterceptPlugin p : mActivity.getPlugins(RefreshDataInterceptPlugin.class)){
					// The first plugin that returns true stops the load. The tab loads only when
					// something later calls requestRefreshData.
					if(p.onInterceptRefreshData(loader)){
						return;
					}
				}
				load(loader, plugin);
			}

			@Override
			public void onPullUpToRefresh() {
				// Pull-up is passed through unchanged; tabs load only on pull-down.
				if(l != null){
					l.onPullUpToRefresh();
				}
			}
		};
	}
	
	/**
	 * Shows the current tab's adapter.
	 */
	private class ContentAdapter extends HideableAdapter{
		
		/**
		 * Adapters already watched, so each adapter gets one observer however often it becomes
		 * current.
		 */
		private final Set<BaseAdapter> mObserved = new HashSet<BaseAdapter>();
		
		private BaseAdapter current(){
			BaseAdapter a = mCurrent == null ? null : mCurrent.getAdapter();
			// An observer is added the first time an adapter is current and stays, so a data
			// change in a background tab also refreshes the list.
			if(a != null && mObserved.add(a)){
				a.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						notifyDataSetChanged();
					}
				});
			}
			return a;
		}

		@Override
		public int getCount() {
			BaseAdapter a = current();
			// Nothing shows while hidden or when the current tab has no adapter. getItem,
			// isEnabled and getView call the current adapter without a null check, so they rely on
			// this.
			return a == null || !isShow() ? 0 : a.getCount();
		}

		@Override
		public Object getItem(int position) {
			return current().getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			// The count is one plus the sum over all tabs, so it stays the same whichever tab is
			// shown.
			int count = 1;
			for(TabLoader loader : mTabLoaders){
				if(loader.getAdapter() != null){
					count += loader.getAdapter().getViewTypeCount();
				}
			}
			return count;
		}
		
		@Override
		public int getItemViewType(int position) {
			int offset = 0;
			for(TabLoader loader : mTabLoaders){
				BaseAdapter a = loader.getAdapter();
				if(a == null){
					continue;
				}
				if(loader == mCurrent){
					int type = a.getItemViewType(position);
					// Each tab's types are shifted past those of earlier tabs, so views from one
					// tab are not recycled into another. Tabs with 2 and 3 types give 6 types in
					// all, and the second tab's type 1 becomes 3. Negative types pass through
					// unchanged.
					return type < 0 ? type : offset + type;
				}
				offset += a.getViewTypeCount();
			}
			// Reached when the current tab has no adapter.
			return 0;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return current().isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return current().getView(position, convertView, parent);
		}
	}
}

package com.garbenor.waiqing.ui.a.tab;

import java.util.ArrayList;
import java.util.List;

/**
 * What a SimpleTabActivity shows: its tab loaders (one tab each), its tab bar maker, and whether
 * its title is a search box.
 */
public class TabActivityConfiguration {

	private List<TabLoadActivityPlugin.TabLoader> mTabLoaders = new ArrayList<TabLoadActivityPlugin.TabLoader>();
	private TabAdapterCreator mTabAdapterCreator;
	private boolean mUseTitleSearch;
	
	public TabActivityConfiguration useTitleSearch(){
		mUseTitleSearch = true;
		return this;
	}
	
	public boolean isUseTitleSearch(){
		return mUseTitleSearch;
	}
	
	public TabActivityConfiguration addTabLoader(TabLoadActivityPlugin.TabLoader loader){
		mTabLoaders.add(loader);
		return this;
	}
	
	public List<TabLoadActivityPlugin.TabLoader> getTabLoaders(){
		return mTabLoaders;
	}
	
	public TabActivityConfiguration setTabAdapterCreator(TabAdapterCreator creator){
		mTabAdapterCreator = creator;
		return this;
	}
	
	public TabAdapterCreator getTabAdapterCreator(){
		return mTabAdapterCreator;
	}
}

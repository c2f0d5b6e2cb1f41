/*
 * Base for filter-item loaders: loadFilterData stores the source and item, tells the source a load
 * has begun, then runs the subclass's onLoadFilterData. The subclass calls setLoadFilterDataEnd
 * when finished, and that reports back to the same source.
 */
package com.garbenor.waiqing.ui.a.filteritem;

import com.garbenor.waiqing.activity.fun.FindSourceInterface;

public abstract class FilterItemDataLoader {

	protected FilterItem mFilterItem;
	protected FindSourceInterface mFindSource;
	
	public final void loadFilterData(FindSourceInterface findSource,FilterItem filterItem){
		mFindSource = findSource;
		mFilterItem = filterItem;
		findSource.requestLoadFilterData(filterItem);
		onLoadFilterData();
	}
	
	protected abstract void onLoadFilterData();
	
	public final void setLoadFilterDataEnd(){
		if(mFindSource != null){
			mFindSource.loadFilterDataEnd(mFilterItem);
		}
	}
	
	public String getCacheKey(){
		return mFilterItem.getId() + "_data";
	}
}

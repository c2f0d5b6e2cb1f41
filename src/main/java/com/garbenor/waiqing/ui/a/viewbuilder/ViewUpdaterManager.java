/*
 * Fills one list row's container with the views that a list of updaters builds for the row's item.
 * The adapter calls getView for each row. A recycled container carries a map in its tag, from each
 * updater to the view it built last time. Each updater gets that old view back as its convertView.
 * Updaters can read the shared object and the container through the manager while they build.
 */
package com.garbenor.waiqing.ui.a.viewbuilder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garbenor.waiqing.function.FunctionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills a row's container with the views its updaters build for the row's item, in the
 * updaters' order; the provider makes the container and each view's layout params.
 */
public class ViewUpdaterManager {
	
	/**
	 * Supplies a new row container and the layout params for each updater's view inside it.
	 */
	public static interface ViewParentProvider{
		public ViewGroup onCreateViewGroup(ViewGroup parent);
		
		public ViewGroup.LayoutParams onCreateLayoutParams(ViewUpdaterManager manager, ViewUpdater viewUpdater);
	}

	/**
	 * Kept as passed in, not copied. Their order is the order of the views in the row.
	 */
	private List<ViewUpdater> mViewUpdaters;
	private ViewParentProvider mViewParentProvider;
	/**
	 * Any value the updaters share, such as the list's sort. It is read back by them through
	 * getObject.
	 */
	private Object mObject;
	/**
	 * Changes on every getView call, so it is only meaningful while that call's updaters run.
	 */
	private ViewGroup mViewParent;
	
	public ViewUpdaterManager(List<ViewUpdater> viewUpdaters){
		mViewUpdaters = viewUpdaters;
	}
	
	/**
	 * The updaters the function's ViewUpdaterPlugins make, added to the list.
	 */
	public static void callViewUpdaterPlugin(List<ViewUpdater> list, String funId){
		// Adds the plugins' updaters in the order FunctionManager returns the plugins; a plugin
		// answering null adds nothing.
		for(ViewUpdaterPlugin plugin : FunctionManager.getFunIdPlugins(funId, ViewUpdaterPlugin.class)){
			List<ViewUpdater> updaters = plugin.onCreateViewUpdaters(funId);
			if(updaters != null){
				list.addAll(updaters);
			}
		}
	}
	
	/**
	 * Must be set before getView, which uses the provider to create containers and layout params.
	 */
	public ViewUpdaterManager setViewParentProvider(ViewParentProvider provider){
		mViewParentProvider = provider;
		return this;
	}
	
	public void setObject(Object object){
		mObject = object;
	}
	
	public Object getObject(){
		return mObject;
	}
	
	/**
	 * The container being filled.
	 */
	public ViewGroup getViewParent(){
		return mViewParent;
	}
	
	@SuppressWarnings("unchecked")
	public ViewGroup getView(BaseAdapter adapter, int position, ViewGroup convertView, ViewGroup parent){
		ViewGroup container = convertView;
		if(container == null){
			container = mViewParentProvider.onCreateViewGroup(parent);
		}
		// The tag holds only what a previous getView stored, so a fresh container gives null and
		// every updater gets a null convertView.
		Map<ViewUpdater, View> old = (Map<ViewUpdater, View>)container.getTag();
		Map<ViewUpdater, View> views = new HashMap<ViewUpdater, View>();
		// Detaches the old views before any is added again, since Android's addView refuses a view
		// that still has a parent.
		container.removeAllViews();
		// Set before the loop so updaters can reach the container during onUpdateView.
		mViewParent = container;
		Object item = adapter.getItem(position);
		for(ViewUpdater updater : mViewUpdaters){
			View v = updater.onUpdateView(this, item, old == null ? null : old.get(updater), container);
			if(v != null){
				views.put(updater, v);
				container.addView(v, mViewParentProvider.onCreateLayoutParams(this, updater));
			}
		}
		// Only updaters that returned a view are kept, so one that returned null gets null again
		// next time.
		container.setTag(views);
		return container;
	}
}

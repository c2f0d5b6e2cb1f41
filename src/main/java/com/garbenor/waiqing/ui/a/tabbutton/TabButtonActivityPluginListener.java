/*
 * Passes tab button clicks on to the activity's plugins. Intercept plugins are asked first, then
 * click plugins, and the first one that returns true stops the chain.
 */
package com.garbenor.waiqing.ui.a.tabbutton;

import android.view.View;
import android.widget.BaseAdapter;

import com.garbenor.core.BaseActivity;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;

import java.util.Collection;

public class TabButtonActivityPluginListener implements OnChildViewClickListener{
	
	private BaseActivity mActivity;
	
	public TabButtonActivityPluginListener(BaseActivity activity) {
		mActivity = activity;
		
	}

	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object obj, int id,
			View view) {
		// Other click objects are ignored. The adapter is cast to TabButtonAdapter, so it must be
		// one.
		if(obj instanceof TabButtonAdapter.TabButtonInfo){
			TabButtonAdapter.TabButtonInfo tbi = (TabButtonAdapter.TabButtonInfo)obj;
			notifyTabButtonClickActivityPlugin(mActivity, (TabButtonAdapter) adapter, tbi);
		}
	}
	
	/**
	 * Returns true when some plugin consumed the click, and false when none did or none is
	 * registered.
	 */
	public static boolean notifyTabButtonClickActivityPlugin(BaseActivity activity,TabButtonAdapter adapter,TabButtonAdapter.TabButtonInfo tbi){
		
		Collection<TabButtonClickInterceptActivityPlugin> colPlugin = activity
				.getPlugins(TabButtonClickInterceptActivityPlugin.class);
		for(TabButtonClickInterceptActivityPlugin plugin : colPlugin){
			if(plugin.onInterceptTabButtonClick(adapter,tbi)){
				return true;
			}
		}
		
		// Reached only when no intercept plugin consumed the click.
		Collection<TabButtonClickActivityPlugin> colClickPlugin = activity
				.getPlugins(TabButtonClickActivityPlugin.class);
		for(TabButtonClickActivityPlugin plugin : colClickPlugin){
			if(plugin.onTabButtonClicked(adapter,tbi)){
				return true;
			}
		}
		return false;
	}
}

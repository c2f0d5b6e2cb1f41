/*
 * Builds a tab bar above R.id.fl and a dimmed panel over it. Each added
 * MultiLevelListActivityPlugin gets a tab labelled with its name and is registered with the
 * activity when this plugin attaches, so plugins must be added before that. Tapping a tab shows
 * that plugin's list in the panel, and tapping the same tab again or the dim area hides it.
 * prepareCloseMultiLevelList hides the panel and gives the listener a copy of every tab's chosen
 * items, keyed by tab name.
 */
package com.garbenor.waiqing.ui.a.plan.client;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The condition tabs of the plan's client chooser, above its list (R.id.fl): each tab (a name and
 * its MultiLevelListActivityPlugin) opens its condition list over the clients; closing the lists
 * (prepareCloseMultiLevelList) hands every tab's chosen conditions to the listener, by tab name.
 */
public class TabMultiLevelListActivityPlugin extends ActivityPlugin<BaseActivity> implements View.OnClickListener{
	
	public static interface TabMultiLevelListActivityPluginListener{
		public void onCheckedCondition(HashMap<String, Collection<ClientConditionItem>> selectedhash);
		
		public void onChangeCurrentMultiLevelListActivityPlugin(MultiLevelListActivityPlugin plugin);
	}
	
	/**
	 * Insertion order sets the tab order from left to right.
	 */
	private final LinkedHashMap<String, MultiLevelListActivityPlugin> mPlugins = new LinkedHashMap<String, MultiLevelListActivityPlugin>();
	
	private final List<TextView> mTabs = new ArrayList<TextView>();
	
	private TabMultiLevelListActivityPluginListener mListener;
	
	private LinearLayout mTabBar;
	
	private FrameLayout mPanel;
	
	public void setListener(TabMultiLevelListActivityPluginListener listener){
		mListener = listener;
	}
	
	public void addMultiLevelListActivityPlugin(String name, MultiLevelListActivityPlugin plugin){
		mPlugins.put(name, plugin);
		plugin.setTableActivityPlugin(this);
	}
	
	public MultiLevelListActivityPlugin getMultiLevelListActivityPlugin(String name){
		return mPlugins.get(name);
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		View fl = activity.findViewById(R.id.fl);
		ViewGroup parent = (ViewGroup) fl.getParent();
		mTabBar = new LinearLayout(activity);
		mTabBar.setBackgroundColor(0xffffffff);
		// The bar is inserted at fl's own index, so it sits directly before fl in the parent.
		parent.addView(mTabBar, parent.indexOfChild(fl),
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WUtils.dipToPixel(40)));
		mPanel = new FrameLayout(activity);
		// Half-transparent black covers the clients, and its click listener makes a tap outside
		// the list close it.
		mPanel.setBackgroundColor(0x80000000);
		mPanel.setVisibility(View.GONE);
		mPanel.setOnClickListener(this);
		((FrameLayout) fl).addView(mPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Runs once, at attach; a plugin added later gets no tab and is not registered.
		for(String name : mPlugins.keySet()){
			activity.registerPlugin(mPlugins.get(name));
			TextView tv = new TextView(activity);
			tv.setText(name);
			// The tag is the name, which onClick uses to look up the tab's plugin.
			tv.setTag(name);
			tv.setGravity(android.view.Gravity.CENTER);
			tv.setOnClickListener(this);
			mTabBar.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			mTabs.add(tv);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == mPanel){
			setInvisible();
			return;
		}
		// A view whose tag is not a known name finds no plugin and is ignored.
		MultiLevelListActivityPlugin plugin = mPlugins.get(v.getTag());
		if(plugin != null){
			// getListView returns the same view on every call, so this detects a second tap on the
			// tab already open and closes the panel.
			if(mPanel.getVisibility() == View.VISIBLE && mPanel.getChildCount() > 0
					&& mPanel.getChildAt(0) == plugin.getListView()){
				setInvisible();
				return;
			}
			// Only one list is in the panel at a time, so the previous one is removed first.
			mPanel.removeAllViews();
			mPanel.addView(plugin.getListView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mPanel.setVisibility(View.VISIBLE);
			for(TextView tab : mTabs){
				// With three tabs and the second one tapped, only the second is marked selected
				// and turns blue.
				tab.setSelected(tab == v);
				tab.setTextColor(tab == v ? 0xff3b8cff : 0xff333333);
			}
			if(mListener != null){
				mListener.onChangeCurrentMultiLevelListActivityPlugin(plugin);
			}
		}
	}
	
	/**
	 * Closes the lists and hands the chosen conditions of every tab to the listener.
	 */
	public void prepareCloseMultiLevelList(){
		setInvisible();
		if(mListener != null){
			// Each map's values are copied into a new list, so the listener's collections do not
			// follow later changes to the selections.
			HashMap<String, Collection<ClientConditionItem>> selected = new HashMap<String, Collection<ClientConditionItem>>();
			for(String name : mPlugins.keySet()){
				selected.put(name, new ArrayList<ClientConditionItem>(
						mPlugins.get(name).getSelectedConditionHashmap().values()));
			}
			// Every tab is included, and an empty collection stands for no choice.
			mListener.onCheckedCondition(selected);
		}
	}
	
	public void setInvisible(){
		// The panel is null before attach; the tab list is empty then as well.
		if(mPanel != null){
			mPanel.setVisibility(View.GONE);
		}
		for(TextView tab : mTabs){
			tab.setSelected(false);
			tab.setTextColor(0xff333333);
		}
	}
	
	/**
	 * The conditions' ids joined by commas ("" for "all").
	 */
	public static String getClientConditionItemString(Collection<ClientConditionItem> items){
		// For items with ids 3 and 7 this gives "3,7"; null or empty input gives "".
		StringBuilder sb = new StringBuilder();
		if(items != null){
			for(ClientConditionItem item : items){
				if(sb.length() > 0){
					sb.append(",");
				}
				sb.append(item.getId());
			}
		}
		return sb.toString();
	}
}

/*
 * Subclasses override only the hooks they need, since each one is empty by default. Long clicks
 * come from the pull-to-refresh plugin. The tab bar is built lazily and may be missing, in which
 * case its adapter and list view stay null.
 */
package com.garbenor.waiqing.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.im.ui.simpleimpl.OnChildViewClickListener;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonActivityPluginListener;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import it.sephiroth.android.library.widget.HListView;

/**
 * Pull-to-refresh list with optional bottom tab buttons. It routes clicks to typed hooks that
 * subclasses override; a tab button click goes to the screen's tab-click plugins first.
 */
public abstract class PullToRefreshTabButtonActivity extends PullToRefreshActivity implements OnChildViewClickListener,AdapterView.OnItemLongClickListener{

	protected HListView mTabButtonListView;
	protected TabButtonAdapter mTabButtonAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Long presses on list rows are routed to onItemLongClick below.
		mPullToRefreshPlugin.setOnItemLongClickListener(this);
		
		initTabButtonAdapter();		
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}

	/**
	 * Returns null when no bottom tab bar could be built; each call then tries to build it again.
	 */
	public TabButtonAdapter getTabButtonAdapter(){
		initTabButtonAdapter();
		
		return mTabButtonAdapter;
	}
	
	private void initTabButtonAdapter(){
		if(mTabButtonAdapter == null){
			mTabButtonAdapter = WUtils.initBottomTabUI(this);
			// WUtils.initBottomTabUI may return null, and this check leaves the click wiring out
			// in that case.
			if(mTabButtonAdapter != null){
				mTabButtonListView = mTabButtonAdapter.getListView();
				mTabButtonAdapter.setOnChildViewClickListener(this);
			}
		}
	}
	
	@Override
	public void onChildViewClicked(BaseAdapter adapter, Object item,
			int position, View v) {
		// Null items, and item types other than tab buttons and info items, are ignored.
		if(item != null){
			if(item instanceof TabButtonAdapter.TabButtonInfo){
				// The screen's tab-click plugins first; the screen's own hook when none handles it.
				if(!TabButtonActivityPluginListener.notifyTabButtonClickActivityPlugin(this,
						(TabButtonAdapter)adapter, (TabButtonAdapter.TabButtonInfo)item)){
					onTabButtonClicked((TabButtonAdapter.TabButtonInfo)item);
				}
			}else if(item instanceof InfoItemAdapter.InfoItem){
				onInfoItemChildViewClicked((InfoItemAdapter.InfoItem)item,position,v);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, Object item, View view) {
		super.onItemClick(adapterView, item, view);
		if(item instanceof InfoItemAdapter.InfoItem){
			// An exception from a subclass hook is printed instead of escaping the click handler.
			try{
				onInfoItemClicked((InfoItemAdapter.InfoItem)item,view);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		Object o = adapterView.getItemAtPosition(position);
        // Long presses on other item types are ignored.
        if(o != null && o instanceof InfoItemAdapter.InfoItem){
        	onInfoItemLongClicked((InfoItemAdapter.InfoItem)o,view);
        }
        // Always false, reporting the long press as not consumed whatever the hook did.
        return false;
	}
	
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo item){}
	
	protected void onInfoItemChildViewClicked(InfoItemAdapter.InfoItem item, int position, View v){}
	
	protected void onInfoItemClicked(InfoItemAdapter.InfoItem item,View view){}
	
	protected void onInfoItemLongClicked(InfoItemAdapter.InfoItem item,View view){}
	
}

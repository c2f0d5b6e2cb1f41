/*
 * Base list screen for approval records of type T. onCreate registers a delete handler and three
 * add-or-modify handlers against mSetAdapter, under event codes that each subclass supplies. The
 * unread-only checkbox adds a filter to the list request, and the list adapter is wrapped with
 * gray separators.
 */
package com.garbenor.waiqing.ui.approval;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import com.garbenor.common.DeleteItemActivityEventHandler;
import com.garbenor.common.pulltorefresh.AddOrModifyActivityEventHandler;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.activity.fun.SimpleListActivityPlugin;
import com.garbenor.waiqing.activity.fun.SimpleListUnreadFilterPlugin;
import com.garbenor.waiqing.adapter.wrapper.GraySeperatorAutoTopAdapterWrapper;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

public abstract class ApprovalListActivity<T> extends ListItemActivity<T>{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These handlers are registered after super.onCreate because they need mSetAdapter.
		registerActivityEventHandlerEx(getDeleteEventCode(),
				new DeleteItemActivityEventHandler(mSetAdapter));
		
		int backgroudColorPage = getResources().getColor(R.color.bg_color_version2);
		this.getRefreshView().setBackgroundColor(backgroudColorPage);
		this.getListView().setBackgroundColor(backgroudColorPage);
		
		registerPlugin(new SimpleListActivityPlugin());
		registerPlugin(new SimpleListUnreadFilterPlugin());
		// Approval, modify and add events all use the same handler type, so an approved, edited or
		// new item is merged into the list in the same way.
		registerActivityEventHandlerEx(getApprovalEventCode(),
				new AddOrModifyActivityEventHandler(mSetAdapter, getItemClass()));
		registerActivityEventHandlerEx(getModifyEventCode(),
				new AddOrModifyActivityEventHandler(mSetAdapter, getItemClass()));
		registerActivityEventHandlerEx(getAddEventCode(),
				new AddOrModifyActivityEventHandler(mSetAdapter, getItemClass()));
	}
	
	public abstract String getDeleteEventCode();
	public abstract String getApprovalEventCode();
	public abstract String getModifyEventCode();
	public abstract String getAddEventCode();
	public abstract Class<T> getItemClass();
	
	/**
	 * Returns false unless a subclass overrides it.
	 */
	public boolean getIsNeedReadFilter(){
		return false;
	}
	
	@Override
	public void onBuildHttpValues(HashMap<String, String> map) {
		super.onBuildHttpValues(map);
		 // The checkbox may be missing from the layout. Only when it is present and checked does
		 // the request carry is_read=0. Otherwise the key is left out.
		 CheckBox v = (CheckBox) findViewById(R.id.cbUnreadOnly);
		 if (v != null) {
			 if(v.isChecked()){
				 map.put("is_read", "0");
			 }
		 }
	}

	@Override
	public ListAdapter onCreateAdapter() {
		return new GraySeperatorAutoTopAdapterWrapper(super.onCreateAdapter());
	}
}

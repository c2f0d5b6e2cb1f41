/*
 * Builds the screen where the user picks which report items are shown, split into a behaviour
 * group and a client group. In onCreate each ManageReportSetPlugin registers its items through
 * registerSetItem, and each plugin's keys become one group in mKeyGroups. The first sort plugin,
 * if any, may reorder those groups before they are flattened into the adapter. A pull-down refresh
 * then loads the server's list, and onRefreshEventEnd sets each item's group and checked state.
 * Taps toggle items, but the last checked item of a group cannot be unchecked; OK or the title
 * right button posts every item's state under its key.
 */
package com.garbenor.waiqing.ui.managereport;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.activity.main.MainActivityFinishFromChildIntercepter;
import com.garbenor.waiqing.adapter.wrapper.CalculateSectionAdapterWrapper;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONObject;

public class ManageReportSetActivity extends PullToRefreshActivity implements MainActivityFinishFromChildIntercepter{

	/**
	 * One entry of the server list: the item key in type and its on/off state in val. The same
	 * class parses both the top-level list and "client_list".
	 */
	private static class SetInfo{
		String type;
		boolean val;
	}
	
	/**
	 * Plain item rows; the section headers are added by SetSectionAdapterWrapper around this
	 * adapter.
	 */
	private class ItemAdapter extends SetBaseAdapter<SetItem>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Background and check drawable never change per row, so they are set only when a view
			// is inflated, not on reuse.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.manage_report_setup_adapter);
				convertView.setBackgroundResource(0);
				((ImageView)convertView.findViewById(R.id.ivCheck)).setImageResource(R.drawable.selector_gen2_icon_check);
			}
			ImageView ivIcon = (ImageView)convertView.findViewById(R.id.ivIcon);
			TextView tvName = (TextView)convertView.findViewById(R.id.tvName);
			View ivCheck = convertView.findViewById(R.id.ivCheck);
			
			SetItem setItem = (SetItem)getItem(position);
			ivIcon.setImageResource(setItem.icon);
			tvName.setText(setItem.name);
			// The check icon's selector draws the checked state from the view's selected flag.
			ivCheck.setSelected(setItem.check);
			
			return convertView;
		}
		
	}
	
	/**
	 * Header marker holding the group title to show above a run of items.
	 */
	private static class SetSection implements CalculateSectionAdapterWrapper.CalculateInfo{

		String group;
		
		public SetSection(String group) {
			this.group = group;
		}
	}
	
	private class SetSectionAdapterWrapper extends CalculateSectionAdapterWrapper<SetSection>{

		public SetSectionAdapterWrapper(BaseActivity activity, ListAdapter adapter) {
			super(activity, adapter);
		}

		@Override
		protected View getSectionView(SetSection section, int position,
				View convertView, ViewGroup parent) {
			// The header TextView is built in code once and then only its text is reset on reuse.
			if(convertView == null){
				TextView tv = new TextView(parent.getContext());
				convertView = tv;
				SystemUtils.setTextColorResId(tv, R.color.gray);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				tv.setMinimumHeight(WUtils.dipToPixel(40));
				tv.setPadding(WUtils.dipToPixel(14), 0, 0, 0);
				tv.setGravity(Gravity.CENTER_VERTICAL);
			}
			TextView tv = (TextView)convertView;
			tv.setText(WUtils.getString(R.string.manage_report_setup_section, "“"+section.group+"”"));
			return convertView;
		}

		@Override
		protected Object onProcessInBackground() {
			int count = superGetCount();
			List<CalculateSectionAdapterWrapper.WrapItem> listBehavior = new ArrayList<CalculateSectionAdapterWrapper.WrapItem>();
			List<CalculateSectionAdapterWrapper.WrapItem> listClient = new ArrayList<CalculateSectionAdapterWrapper.WrapItem>();
			for(int i=0;i<count;i++){
				Object item = superGetItem(i);
				if(item != null && item instanceof SetItem){
					SetItem setItem = (SetItem)item;
					if(setItem.behaviorReport){
						listBehavior.add(new CalculateSectionAdapterWrapper.WrapItem(setItem, i));
					}else{
						listClient.add(new CalculateSectionAdapterWrapper.WrapItem(setItem, i));
					}
				}
			}
			List<WrapItem> result = new ArrayList<WrapItem>();
			if(listBehavior.size() > 0){
				result.add(new CalculateSectionAdapterWrapper.WrapItem(new SetSection(WUtils.getString(R.string.manage_report_behavior_report))));
				result.addAll(listBehavior);
			}
			if(listClient.size() > 0){
				result.add(new CalculateSectionAdapterWrapper.WrapItem(new SetSection(WUtils.getString(R.string.manage_report_client_report))));
				result.addAll(listClient);
			}
			return result;
		}
		
	}
	
	private ItemAdapter mItemAdapter;
	/**
	 * Two-way map so requestUpdateSet can find an item's key from the item; a bidi map keeps one
	 * key per value, so each key needs its own SetItem instance.
	 */
	private DualHashBidiMap<String, SetItem> mMapKeyToItem = new DualHashBidiMap<String, SetItem>();
	/**
	 * One key list per set plugin, in plugin order, possibly reordered by a sort plugin.
	 */
	private List<List<String>> mKeyGroups = new ArrayList<List<String>>();
	/**
	 * Key list of the plugin being run; it is set only inside the plugin loop in onCreate, so
	 * registerSetItem called before that loop would hit null.
	 */
	private List<String> mCurKeys;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setIsHideViewFirstLoad(true);
		super.onCreate(savedInstanceState);
		
		// The list runner parses the top-level list and "client_list" as SetInfo;
		// onRefreshEventEnd reads them as return params 0 and 1.
		mEventManager.registerEventRunner(URLUtils.ManageReportSetList, new SimpleGetListRunner(URLUtils.ManageReportSetList,SetInfo.class)
				.addListItemClass("client_list", SetInfo.class));
		mEventManager.registerEventRunner(URLUtils.ManageReportSet, new SimpleRunner(URLUtils.ManageReportSet));
		
		findViewById(R.id.tvRefresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fires the report-manager refresh event, then closes this screen without saving.
				mEventManager.runEvent(ManageReportManager.refreshCode);
				finish();
			}
		});
		findViewById(R.id.tvOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestUpdateSet();
			}
		});
		
		for(ManageReportSetPlugin p : XApplication.getManagers(ManageReportSetPlugin.class)){
			// A fresh list before each plugin, so every key that plugin registers lands in its own
			// group.
			mCurKeys = new ArrayList<String>();
			p.onAddSetItem(this);
			mKeyGroups.add(mCurKeys);
		}
		
		Collection<ManageReportSetSortPlugin> plugins = XApplication.getManagers(ManageReportSetSortPlugin.class);
		if(!WUtils.isCollectionEmpty(plugins)){
			// Only the first sort plugin is called; it may reorder mKeyGroups in place.
			for(ManageReportSetSortPlugin p : plugins){
				p.onSortManageReportSet(mKeyGroups);
				break;
			}
		}
		
		// Flattens the groups in order; a key registered twice yields two rows for the same item.
		List<SetItem> items = new ArrayList<SetItem>();
		for(List<String> keys : mKeyGroups){
			for(String key : keys){
				items.add(mMapKeyToItem.get(key));
			}
		}
		// mItemAdapter was assigned in onCreateAdapter.
		mItemAdapter.addAll(items);
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.manage_report_set_activity_2;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		// The list gets the section wrapper, while the field keeps the inner adapter that the rest
		// of this class edits.
		SetSectionAdapterWrapper adapter = new SetSectionAdapterWrapper(null, mItemAdapter = new ItemAdapter());
		
		return adapter;
	}

	/**
	 * Registers the item without a behaviour flag, so it starts in the client group.
	 */
	public void registerSetItem(String key,int iconId,String name){
		registerSetItem(key, new SetItem(iconId, name));
	}
	
	public void registerSetItem(String key,int iconId,String name,boolean behaviorReport){
		registerSetItem(key, new SetItem(iconId, name).setBehaviorReport(behaviorReport));
	}
	
	protected void registerSetItem(String key,SetItem setItem){
		mCurKeys.add(key);
		mMapKeyToItem.put(key, setItem);
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(URLUtils.ManageReportSetList);
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		requestUpdateSet();
	}
	
	/**
	 * Builds {"set": {key: value, ...}} over every adapter item, with booleanToHttpValue
	 * converting each checked flag. The JSON is flattened into the request params. Any exception
	 * is only printed and nothing is sent.
	 */
	protected void requestUpdateSet(){
		JSONObject jsonAll = new JSONObject();
		JSONObject jsonSet = new JSONObject();
		try{
			jsonAll.put("set", jsonSet);
			for(SetItem setItem : mItemAdapter.getAllItem()){
				String key = mMapKeyToItem.getKey(setItem);
				jsonSet.put(key, WUtils.booleanToHttpValue(setItem.check));
			}
			HashMap<String, String> params = new HashMap<String, String>();
			pushEventSuccessFinish(URLUtils.ManageReportSet, R.string.set_success,
					WUtils.safePutJsonObjectToMap(params, jsonAll));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		if(event.isSuccess()){
			// The first List return param holds behaviour entries; the param at index 1 holds
			// client entries.
			List<SetInfo> listBehavior = event.findReturnParam(List.class);
			List<SetInfo> listClient = (List<SetInfo>)event.getReturnParamAtIndex(1);
			List<SetItem> items = new ArrayList<SetItem>();
			// Entries whose type has no registered item are dropped, and the server order replaces
			// the plugin order.
			for(SetInfo info : listBehavior){
				SetItem setItem = mMapKeyToItem.get(info.type);
				if(setItem != null){
					items.add(setItem);
					setItem.behaviorReport = true;
					setItem.check = info.val;
				}
			}
			// Client entries set only check; behaviorReport keeps its registered value.
			for(SetInfo info : listClient){
				SetItem setItem = mMapKeyToItem.get(info.type);
				if(setItem != null){
					items.add(setItem);
					setItem.check = info.val;
				}
			}
			// Registered items the server did not return are removed from the list.
			mItemAdapter.replaceAll(items);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof SetItem){
			// Counts checked items per group before the tap is applied.
			int behaviorCount = 0;
			int clientCount = 0;
			for(SetItem itemTemp : mItemAdapter.getAllItem()){
				if(itemTemp.check){
					if(itemTemp.behaviorReport){
						behaviorCount++;
					}else{
						clientCount++;
					}
				}
			}
			SetItem setItem = (SetItem)item;
			// Unchecking is refused when the item is its group's only checked one. Example:
			// behaviour items X checked and Y unchecked; tapping X gives behaviorCount 1, so the
			// toast shows and X stays checked. Checking an item is always allowed.
			if(setItem.check){
				if(setItem.behaviorReport){
					if(behaviorCount == 1){
						mToastManager.show(R.string.manage_report_setup_toast);
						return;
					}
				}else{
					if(clientCount == 1){
						mToastManager.show(R.string.manage_report_setup_toast);
						return;
					}
				}
			}
			setItem.check = !setItem.check;
			mItemAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onInterceptFinishFromChild(MainActivity activity) {
		// Runs the close event and returns true to report that the finish was handled here.
		mEventManager.runEvent("manage_report_close_set");
		return true;
	}

	/**
	 * icon is a drawable resource id; check is the user's current choice. Instances are looked up
	 * by identity in the bidi map.
	 */
	static class SetItem{
		
		int icon;
		String name;
		boolean behaviorReport;
		boolean check;
		
		public SetItem(int icon, String name) {
			this.icon = icon;
			this.name = name;
		}
		
		public SetItem setBehaviorReport(boolean behaviorReport) {
			this.behaviorReport = behaviorReport;
			return this;
		}
	}
}

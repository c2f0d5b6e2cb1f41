/*
 * Drives one condition list of the client chooser. getListView builds the list on its first call
 * and pushes the event with a null parent id, and each successful result replaces the choices
 * shown. Tapping a choice that has children pushes the event again with that choice's id, so the
 * same list steps down a level. Other taps change the selection map, which is keyed by choice id.
 * In multi-select mode they toggle the choice. Otherwise they replace the selection with the one
 * choice and, with autohide on and a tab plugin set, close the lists so the tab plugin reports the
 * selection.
 */
package com.garbenor.waiqing.ui.a.plan.client;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.common_module.R;

import java.util.HashMap;
import java.util.List;

/**
 * One condition list of the plan's client chooser (areas, levels, sorts): its choices come from its
 * event (with the parent choice's id, null for the top), a choice holding lower choices opens
 * them; the chosen ones are kept by id. Shown by its TabMultiLevelListActivityPlugin.
 */
public class MultiLevelListActivityPlugin extends ActivityPlugin<BaseActivity> implements
		BaseActivity.OnActivityEventEndPlugin, AdapterView.OnItemClickListener{
	
	/**
	 * The code that loadLevel pushes and that onActivityEventEnd matches; it must be set before
	 * the list is first shown.
	 */
	private int mEventCode;
	
	private boolean mMultiselected;
	
	private boolean mAutohide = true;
	
	/**
	 * The adapter and the tab plugin share this map; it is the only record of what is chosen, and
	 * it is kept across level changes.
	 */
	private final HashMap<String, ClientConditionItem> mSelected = new HashMap<String, ClientConditionItem>();
	
	private TabMultiLevelListActivityPlugin mTabPlugin;
	
	private clientAreaAdapter mAdapter;
	
	private ListView mListView;
	
	public MultiLevelListActivityPlugin setEventCode(int eventCode){
		mEventCode = eventCode;
		return this;
	}
	
	public boolean isMultiselected(){
		return mMultiselected;
	}
	
	public boolean isAutohide(){
		return mAutohide;
	}
	
	public HashMap<String, ClientConditionItem> getSelectedConditionHashmap(){
		return mSelected;
	}
	
	/**
	 * The map is changed in place rather than replaced, so anyone holding its reference sees the
	 * new contents.
	 */
	public void replaceSelectedConditionItem(HashMap<String, ClientConditionItem> items){
		mSelected.clear();
		mSelected.putAll(items);
	}
	
	public TabMultiLevelListActivityPlugin getTableActivityPlugin(){
		return mTabPlugin;
	}
	
	/**
	 * Package-private; TabMultiLevelListActivityPlugin calls it when the plugin is added as a tab.
	 */
	void setTableActivityPlugin(TabMultiLevelListActivityPlugin plugin){
		mTabPlugin = plugin;
	}
	
	/**
	 * The list view of the choices (made on first use), loading the top choices.
	 */
	ListView getListView(){
		if(mListView == null){
			mListView = new ListView(mActivity);
			mListView.setBackgroundColor(0xffffffff);
			mAdapter = new clientAreaAdapter();
			mAdapter.plugin = this;
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
			// The top level is loaded only once, together with the view; deeper levels are loaded
			// by taps.
			loadLevel(null);
		}
		return mListView;
	}
	
	void loadLevel(String parentId){
		// The parent id travels as the event's parameter, and null asks for the top level.
		mActivity.pushEvent(mEventCode, parentId);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityEventEnd(Event event) {
		// Results that arrive before the list exists are dropped, since there is no adapter to
		// fill.
		if(event.getEventCode() == mEventCode && event.isSuccess() && mAdapter != null){
			List<ClientConditionItem> items = event.findReturnParam(List.class);
			if(items != null){
				// A null result keeps the current choices on screen.
				mAdapter.replaceAll(items);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ClientConditionItem item = (ClientConditionItem) parent.getItemAtPosition(position);
		if(item != null){
			// Taps are handed to the adapter, which holds the selection rules.
			mAdapter.onItemClick(item, mAdapter);
		}
	}
	
	/**
	 * The choices of a condition list, the chosen ones marked.
	 */
	public static class clientAreaAdapter extends SetBaseAdapter<ClientConditionItem>{
		
		protected MultiLevelListActivityPlugin plugin;
		
		public clientAreaAdapter(){
		}
		
		/**
		 * Every choice was unchosen: the list's "all" choice stands for them.
		 */
		protected void onRootItemAllSelected(){
		}
		
		public void onItemClick(ClientConditionItem item, clientAreaAdapter adapter){
			// A choice with children only navigates; it is never added to the selection.
			if(item.hasChild()){
				plugin.loadLevel(item.getId());
				return;
			}
			if(plugin.isMultiselected()){
				if(isSelected_inView(item)){
					removeSelectedConditionItem(item, 0);
					// Once the last chosen item is removed this hook runs; in the base adapter it
					// does nothing.
					if(plugin.getSelectedConditionHashmap().isEmpty()){
						onRootItemAllSelected();
					}
				}else{
					addSelectedConditionItem(item, 0);
				}
				adapter.notifyDataSetChanged();
			}else{
				// Single-select: the map is cleared first, so it holds exactly this one id
				// afterwards.
				plugin.getSelectedConditionHashmap().clear();
				plugin.getSelectedConditionHashmap().put(item.getId(), item);
				if(plugin.isAutohide() && plugin.getTableActivityPlugin() != null){
					// Closing hides the panel and reports the selection, so the list is not
					// redrawn here.
					plugin.getTableActivityPlugin().prepareCloseMultiLevelList();
				}else{
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		public boolean isSelected_inView(ClientConditionItem item){
			return plugin.getSelectedConditionHashmap().containsKey(item.getId());
		}
		
		public void addSelectedConditionItem(ClientConditionItem item, int level){
			if(item != null){
				plugin.getSelectedConditionHashmap().put(item.getId(), item);
			}
		}
		
		public void removeSelectedConditionItem(ClientConditionItem item, int level){
			if(item != null){
				plugin.getSelectedConditionHashmap().remove(item.getId());
			}
		}
		
		public void removeAllselectedConditionItem(){
			plugin.getSelectedConditionHashmap().clear();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.plan_adapter_condition);
			}
			ClientConditionItem item = (ClientConditionItem) getItem(position);
			TextView tv = (TextView) convertView.findViewById(R.id.tvName);
			tv.setText(item.getName());
			// The check is by id, so a choice loaded again by a later event still shows as chosen.
			boolean selected = isSelected_inView(item);
			tv.setTextColor(selected ? 0xff3b8cff : 0xff333333);
			convertView.findViewById(R.id.ivSelect).setVisibility(selected ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.ivArrow).setVisibility(item.hasChild() ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}

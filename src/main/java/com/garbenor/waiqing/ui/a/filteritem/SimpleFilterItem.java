/*
 * Builds the filter's rows in order: an optional "all" row from createDefaultAllItem, each fixed
 * option, and, when a launch class is set, an arrow "select" row. Choosing a fixed option turns it
 * into a DataContext (through the creator if one is set) and makes it current. Choosing the select
 * row starts the chooser for a result, and onActivityResult then stores the returned value or
 * clears the filter. setSelectItem highlights the matching row, renaming the select row to a
 * chosen value's text.
 */
package com.garbenor.waiqing.ui.a.filteritem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.Creator;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A single-choice filter: "all", the fixed options added to it, and, with a launch class, a
 * "select" row that opens a chooser whose "result" (a DataContext) becomes the choice. The choice's
 * id is sent under the item's id.
 */
public class SimpleFilterItem extends FilterItem{

	private Class<?>					mLaunchClass;
	protected Bundle					mBundle;
	/**
	 * Fixed options in insertion order. Duplicates are kept, and isOtherInfoItem matches on the
	 * first one with the id.
	 */
	private List<InfoItem>				mOtherInfoItems = new ArrayList<InfoItem>();
	/**
	 * When null, a fixed option becomes a plain DataContext of its id and name.
	 */
	private Creator<DataContext, InfoItem> mDataContextCreatorByOtherItem;
	/**
	 * When null or empty, the "select" string resource is shown instead.
	 */
	protected String					mSelectItemName;
	
	public SimpleFilterItem(String id, String name) {
		super(id, name);
	}
	
	public SimpleFilterItem(String id){
		super(id);
	}
	
	public SimpleFilterItem setLaunchClass(Class<?> cls){
		mLaunchClass = cls;
		return this;
	}
	
	public Class<?> getLaunchClass(){
		return mLaunchClass;
	}
	
	public SimpleFilterItem setBundle(Bundle bundle){
		mBundle = bundle;
		return this;
	}
	
	@Override
	public SimpleFilterItem setFilterItemDataLoader(FilterItemDataLoader filterItemDataLoader) {
		super.setFilterItemDataLoader(filterItemDataLoader);
		return this;
	}
	
	public SimpleFilterItem addOtherInfoItem(InfoItem item){
		mOtherInfoItems.add(item);
		return this;
	}
	
	public List<InfoItem> getOtherInfoItems(){
		return mOtherInfoItems;
	}
	
	public SimpleFilterItem setDataContextCreatorByOtherItem(Creator<DataContext, InfoItem> creator){
		mDataContextCreatorByOtherItem = creator;
		return this;
	}
	
	/**
	 * The text of the "select" row before anything was chosen.
	 */
	public SimpleFilterItem setSelectItemName(String name){
		mSelectItemName = name;
		return this;
	}
	
	/**
	 * The "select" row carries the item's own id.
	 */
	public String getSelectItemId(){
		return getId();
	}
	
	public DataContext buildOtherDataContext(int index){
		InfoItem item = WUtils.getItem(index, mOtherInfoItems);
		// A null item (no option at that index) gives a null context, so setCurrentOtherInfoItem
		// then passes null to setCurrentFilterData.
		return item == null ? null : buildDataContextByOtherItem(item);
	}
	
	/**
	 * Chooses the fixed option at index as the current filter (none when there is no such option).
	 */
	public void setCurrentOtherInfoItem(int index){
		setCurrentFilterData(buildOtherDataContext(index));
	}
	
	protected DataContext buildDataContextByOtherItem(InfoItem item){
		if(mDataContextCreatorByOtherItem != null){
			return mDataContextCreatorByOtherItem.createObject(item);
		}
		return new DataContext(item.getId(), item.mName);
	}
	
	protected boolean isOtherInfoItem(String id){
		for(InfoItem item : mOtherInfoItems){
			// getId() is called on every option, so each option needs a non-null id. The lookup is
			// a linear scan.
			if(item.getId().equals(id)){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onBuildFilterAdapter(FindStyle findStyle, InfoItemAdapter adapter) {
		// A subclass may return null here (MultiItemFilterItem does when "all" is off), and then
		// no "all" row is added.
		InfoItem all = createDefaultAllItem();
		if(all != null){
			adapter.addItem(all.showArrow(false));
		}
		// Options keep insertion order, so index n in setCurrentOtherInfoItem is the n-th option
		// row after any "all" row.
		for(InfoItem item : mOtherInfoItems){
			adapter.addItem(item.showArrow(false));
		}
		if(mLaunchClass != null){
			// The select row's id is the item's own id. A fixed option with that same id is
			// therefore handled as a fixed option in onOtherFindInfoItemChoosed.
			adapter.addItem(InfoItem.build(getSelectItemId(), 
					TextUtils.isEmpty(mSelectItemName) ? WUtils.getString(R.string.select) : mSelectItemName)
					.showArrow(true));
		}
	}
	
	@Override
	public boolean useActivityResult() {
		// The item expects an activity result only when there is a chooser to launch.
		return mLaunchClass != null;
	}
	
	@Override
	protected void onOtherFindInfoItemChoosed(Activity activity, InfoItem item) {
		// Fixed options are checked before the select row. Any id matching neither branch is
		// ignored.
		if(isOtherInfoItem(item.getId())){
			setCurrentFilterData(buildDataContextByOtherItem(item));
		}else if(item.getId().equals(getSelectItemId())){
			onLaunchChooseClass(activity, item);
		}
	}
	
	protected void onLaunchChooseClass(Activity act, InfoItem defaultItem){
		if(mLaunchClass != null){
			Bundle bundle = new Bundle();
			if(mBundle != null){
				// The stored bundle is copied into a new one, so "title" and the chooser flags do
				// not change it.
				bundle.putAll(mBundle);
			}
			// The title is the "select" text followed directly by the item's name, with no
			// separator.
			bundle.putString("title", WUtils.getString(R.string.select) + getName());
			// This runs after "title" is set, so a subclass may override the title or add flags.
			// StaffFilterItem asks for multiple choice here.
			onInitLaunchBundle(bundle);
			// The chooser is launched for a result under this item's request code.
			SystemUtils.launchActivityForResult(act, mLaunchClass, bundle, getActivityRequestCode());
		}
	}
	
	/**
	 * The chooser is opened for one choice.
	 */
	public void onInitLaunchBundle(Bundle bundle){
		WUtils.buildChooseBundle(bundle, false);
	}
	
	@Override
	public void onActivityResult(Intent data) {
		// A null intent, a missing "result" extra, or a result with an empty id all clear the
		// filter.
		DataContext result = data == null ? null : (DataContext)data.getSerializableExtra("result");
		if(result == null || TextUtils.isEmpty(result.getId())){
			clearFilterData();
		}else{
			setCurrentFilterData(result);
		}
	}
	
	/**
	 * A chosen value (not "all" and no fixed option) is shown on the "select" row and selects it.
	 */
	@Override
	protected void setSelectItem(DataContext data) {
		InfoItemAdapter adapter = getInfoItemAdapter();
		// All five conditions must hold. If any fails, or the select row is not in the adapter,
		// the base selection is used.
		if(adapter != null && mLaunchClass != null && data != null && !TextUtils.isEmpty(data.getId())
				&& !isOtherInfoItem(data.getId())){
			InfoItem select = adapter.findInfoItemById(getSelectItemId());
			if(select != null){
				// The select row's name is overwritten with the value's text, so the row shows the
				// last choice until the rows are built again.
				select.mName = data.showString;
				adapter.setSelectItem(select);
				return;
			}
		}
		super.setSelectItem(data);
	}
	
	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		DataContext data = getCurrentFilterData();
		// Nothing is sent when nothing is chosen or the chosen id is empty.
		if(data != null && !TextUtils.isEmpty(data.getId())){
			params.put(getId(), data.getId());
		}
	}
}

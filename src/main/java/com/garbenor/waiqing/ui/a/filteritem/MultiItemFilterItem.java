package com.garbenor.waiqing.ui.a.filteritem;

import android.text.TextUtils;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;
import java.util.List;

/**
 * A filter over fixed options, one chosen at a time, with or without "all" before them. The
 * chosen option's id is sent under the item's id, unless a value provider is registered for that
 * option, whose value is sent instead.
 */
public class MultiItemFilterItem extends SimpleFilterItem{
	
	public static interface HttpValueProvider{
		public String getHttpValue();
	}

	private boolean mAddAll = true;
	private int mDefaultSelectIndex = -1;
	private HashMap<String, HttpValueProvider> mMapIdToHttpValueProvider = new HashMap<String, HttpValueProvider>();
	
	public MultiItemFilterItem(String id, int nameId) {
		super(id, WUtils.getString(nameId));
	}
	
	public MultiItemFilterItem addInfoItem(String id, int nameId){
		return addInfoItem(id, WUtils.getString(nameId));
	}
	
	public MultiItemFilterItem addInfoItem(String id, String name){
		addOtherInfoItem(InfoItem.build(id, name));
		return this;
	}
	
	/**
	 * The options, in the order shown (the list itself: reordering it reorders them).
	 */
	public List<InfoItem> getInfoItems(){
		return getOtherInfoItems();
	}
	
	public MultiItemFilterItem setAddAll(boolean addAll){
		mAddAll = addAll;
		return this;
	}
	
	/**
	 * The option chosen when nothing else is: the index among the added options.
	 */
	public MultiItemFilterItem setDefaultSelectIndex(int index){
		mDefaultSelectIndex = index;
		return this;
	}
	
	public MultiItemFilterItem registerHttpValueProvider(String id, HttpValueProvider provider){
		mMapIdToHttpValueProvider.put(id, provider);
		return this;
	}
	
	@Override
	public InfoItem createDefaultAllItem() {
		return mAddAll ? super.createDefaultAllItem() : null;
	}
	
	@Override
	public DataContext buildDefaultDataContext() {
		if(mDefaultSelectIndex >= 0){
			return buildOtherDataContext(mDefaultSelectIndex);
		}
		return super.buildDefaultDataContext();
	}
	
	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		DataContext data = getCurrentFilterData();
		if(data == null){
			return;
		}
		HttpValueProvider provider = mMapIdToHttpValueProvider.get(data.getId());
		if(provider != null){
			params.put(getId(), provider.getHttpValue());
		}else if(!TextUtils.isEmpty(data.getId())){
			params.put(getId(), data.getId());
		}
	}
}

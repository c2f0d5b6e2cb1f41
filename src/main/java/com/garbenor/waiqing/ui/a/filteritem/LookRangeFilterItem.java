/*
 * The look types are either added with addLookType or, if none were added, filled once from the
 * generator on the first getLookTypes call. Each type becomes one option row. Choosing a row sets
 * the current filter data to the type's id and name. onAddHttpParam maps that id back to its type
 * to find the value it sends.
 */
package com.garbenor.waiqing.ui.a.filteritem;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing_core.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Whose records the list shows: one of its look types, the first by default, whose value is
 * sent under the look-range key (nothing without a key or a value).
 */
public class LookRangeFilterItem extends FilterItem{

	private List<LookType> mLookTypes = new ArrayList<LookType>();
	private SimpleLookTypeGenerator mLookTypeGenerator;
	private String mLookRangeHttpKey;
	
	public LookRangeFilterItem() {
		super("look_range", WUtils.getString(R.string.look_range));
	}
	
	public LookRangeFilterItem setLookRangeHttpKey(String key){
		mLookRangeHttpKey = key;
		return this;
	}
	
	public LookRangeFilterItem addLookType(LookType lookType){
		mLookTypes.add(lookType);
		return this;
	}
	
	/**
	 * The look types come from the generator, unless some were added.
	 */
	public LookRangeFilterItem setLookTypeGenerator(SimpleLookTypeGenerator generator){
		mLookTypeGenerator = generator;
		return this;
	}
	
	public List<LookType> getLookTypes(){
		// The generator is called only while the list is empty, and its result is kept. It runs
		// again only if it returned nothing.
		if(mLookTypes.isEmpty() && mLookTypeGenerator != null){
			mLookTypes.addAll(mLookTypeGenerator.generateLookTypes());
		}
		return mLookTypes;
	}
	
	public LookType findLookType(String id){
		for(LookType lt : getLookTypes()){
			// An unknown or null id matches no type and gives null.
			if(lt.getId().equals(id)){
				return lt;
			}
		}
		return null;
	}
	
	@Override
	public DataContext buildDefaultDataContext() {
		// With no look types there is no default, so this returns null.
		LookType lt = WUtils.getFirstItem(getLookTypes());
		return lt == null ? null : new DataContext(lt.getId(), lt.getName());
	}
	
	@Override
	public void onBuildFilterAdapter(FindStyle findStyle, InfoItemAdapter adapter) {
		for(LookType lt : getLookTypes()){
			// Rows have no arrow, since a click chooses the type directly.
			adapter.addItem(InfoItem.build(lt.getId(), lt.getName()).showArrow(false));
		}
	}
	
	@Override
	protected void onFindInfoItemChoosed(android.app.Activity activity, InfoItem item) {
		LookType lt = findLookType(item.getId());
		// A row whose id matches no type leaves the current filter data unchanged.
		if(lt != null){
			setCurrentFilterData(new DataContext(lt.getId(), lt.getName()));
		}
	}
	
	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		DataContext data = getCurrentFilterData();
		if(mLookRangeHttpKey == null || data == null){
			return;
		}
		// For example, data id "me" with a MeLookType whose HTTP value is set puts that value
		// under the key. A type without an HTTP value sends nothing.
		LookType lt = findLookType(data.getId());
		if(lt != null && lt.getHttpValue() != null){
			params.put(mLookRangeHttpKey, lt.getHttpValue());
		}
	}
}

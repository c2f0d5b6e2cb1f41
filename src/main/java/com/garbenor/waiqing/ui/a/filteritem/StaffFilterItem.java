/*
 * Opens OrgActivity as a multiple-choice chooser, with departments choosable or not. At request
 * time, the list of BaseUser objects in the current DataContext is split. Departments (only when
 * mChooseDept is on) go under the department key, and everyone else under the user key. After
 * setUseDefaultValueByLookType, attaching to a find screen hooks an observer onto each look-range
 * filter there and applies its current value at once.
 */
package com.garbenor.waiqing.ui.a.filteritem;

import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.fun.FindSourceInterface;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;
import java.util.List;

/**
 * Filters by staff chosen in the organisation: their ids are sent comma-separated under the user
 * key (the item's id unless set); with departments choosable, the chosen departments' ids go
 * under the department key. Following the look type, the item is off while the look range shows
 * only one's own records.
 */
public class StaffFilterItem extends SimpleFilterItem{

	/**
	 * When false, department entries are sent among the user ids.
	 */
	private boolean mChooseDept;
	private String mUserHttpKey;
	private String mDeptHttpKey = "dept_id";
	private boolean mUseDefaultValueByLookType;
	
	public StaffFilterItem() {
		this("uid");
	}
	
	public StaffFilterItem(String id) {
		super(id, WUtils.getString(R.string.employee));
		// The user key defaults to the item's id, so the no-argument constructor sends users under
		// "uid".
		mUserHttpKey = id;
		setLaunchClass(OrgActivity.class);
	}
	
	public StaffFilterItem setChooseDept(boolean chooseDept){
		mChooseDept = chooseDept;
		return this;
	}
	
	public StaffFilterItem setUserHttpKey(String key){
		mUserHttpKey = key;
		return this;
	}
	
	public StaffFilterItem setDeptHttpKey(String key){
		mDeptHttpKey = key;
		return this;
	}
	
	public StaffFilterItem setUseDefaultValueByLookType(){
		mUseDefaultValueByLookType = true;
		return this;
	}
	
	@Override
	public StaffFilterItem setLaunchClass(Class<?> cls) {
		super.setLaunchClass(cls);
		return this;
	}
	
	@Override
	public void onInitLaunchBundle(Bundle bundle) {
		// Passing true asks for multiple choice, unlike the single choice of SimpleFilterItem.
		WUtils.buildChooseBundle(bundle, true);
		bundle.putBoolean(BaseUserMultiLevelActivity.Extra_DepartSelect, mChooseDept);
	}
	
	@Override
	protected void onAttachFindActivity(BaseActivity activity) {
		super.onAttachFindActivity(activity);
		if(mUseDefaultValueByLookType && activity instanceof FindSourceInterface){
			for(FilterItem fi : ((FindSourceInterface)activity).getAllFilterItems()){
				if(fi instanceof LookRangeFilterItem){
					fi.addFilterDataObserver(mLookRangeObserver);
					// This is called once right away, so the enabled state matches the look
					// range's current choice before any change happens.
					mLookRangeObserver.onFilterDataChanged(fi);
				}
			}
		}
	}
	
	private FilterItem.FilterDataObserver mLookRangeObserver = new FilterItem.FilterDataObserver() {
		@Override
		public void onFilterDataChanged(FilterItem item) {
			DataContext data = item.getCurrentFilterData();
			// The item is disabled only while the look range's choice has the MeLookType id. No
			// choice at all leaves it enabled.
			setEnable(data == null || !new LookType.MeLookType().getId().equals(data.getId()));
		}
	};
	
	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		DataContext data = getCurrentFilterData();
		if(data == null){
			return;
		}
		// A result without a list, such as a bare id, falls back to sending that id under the user
		// key.
		List<?> users = data.getObject() instanceof List ? (List<?>)data.getObject() : null;
		if(users == null || users.isEmpty()){
			if(data.getId() != null && data.getId().length() > 0){
				params.put(mUserHttpKey, data.getId());
			}
			return;
		}
		StringBuilder uids = new StringBuilder();
		StringBuilder depts = new StringBuilder();
		for(Object o : users){
			// Every list element is cast to BaseUser, so the chooser's list must hold only
			// BaseUser objects.
			BaseUser user = (BaseUser)o;
			StringBuilder sb = mChooseDept && user.isDept() ? depts : uids;
			// Separators go only between ids. With departments on, users 3 and 7 plus department 2
			// give "3,7" under the user key and "2" under the department key.
			if(sb.length() > 0){
				sb.append(",");
			}
			sb.append(user.getId());
		}
		if(uids.length() > 0){
			params.put(mUserHttpKey, uids.toString());
		}
		if(depts.length() > 0){
			params.put(mDeptHttpKey, depts.toString());
		}
	}
}

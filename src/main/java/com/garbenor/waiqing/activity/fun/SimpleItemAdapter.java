package com.garbenor.waiqing.activity.fun;

import android.text.TextUtils;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.utils.WUtils;

/**
 * The rows of a list screen (ListItemActivity): it knows its screen, whether it shows drafts, and
 * the names the company gave the function's fields (custom field aliases).
 */
public abstract class SimpleItemAdapter<T> extends SetBaseAdapter<T>{

	protected ListItemActivity<?>	mActivity;
	private boolean					mIsDraft;
	
	public SimpleItemAdapter<T> setActivity(ListItemActivity<?> activity){
		mActivity = activity;
		return this;
	}
	
	public ListItemActivity<?> getActivity(){
		return mActivity;
	}
	
	public SimpleItemAdapter<T> setIsDraft(boolean draft){
		mIsDraft = draft;
		return this;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public T getItem(int position) {
		return (T)super.getItem(position);
	}
	
	public boolean isDraft(){
		return mIsDraft;
	}
	
	/**
	 * Drafts and records kept on the phone (offline screens) are the user's own, not yet sent.
	 */
	public boolean isDraftOrOffline(){
		return mIsDraft || (mActivity != null && WUtils.isOfflineMode(mActivity));
	}
	
	/**
	 * The company's name for the field: the record's own custom field of that name, else the
	 * screen's loaded custom fields; def when neither has an alias.
	 */
	public String getCustomFieldsAlias(BaseItem item, String name, String def){
		CustomFields cf = item == null ? null : CustomFieldsManager.findCustomFieldsByName(item.ext_field, name);
		if((cf == null || TextUtils.isEmpty(cf.getAlias())) && mActivity != null){
			cf = CustomFieldsManager.findCustomFieldsByName(mActivity.getListCustomFields(), name);
		}
		return cf == null || TextUtils.isEmpty(cf.getAlias()) ? def : cf.getAlias();
	}
}

/*
 * Reads custom-field settings to decide whether a filter item is used and what it is called. When
 * the base loader runs onLoadFilterData, the "from" and "useCache" intent extras are copied into
 * the request parameters. The request event is cached on the activity under "get_custom_event", so
 * later loaders on the same activity join the pending request instead of starting another. When
 * that event finishes, the matching field sets the item's use flag and alias, and the end of
 * loading is reported whether or not the request succeeded.
 */
package com.garbenor.waiqing.ui.a.filteritem;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsGroup;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

public class CustomFieldsFilterItemDataLoader extends FilterItemDataLoader
				implements EventManager.OnEventListener{

	private BaseActivity mActivity;
	private String mFieldsId;
	private Bundle mBundle;
	private HashMap<String, String> paramsHashMap = new HashMap<String, String>();
	
	public CustomFieldsFilterItemDataLoader(BaseActivity activity){
		mActivity = activity;
	}
	
	public CustomFieldsFilterItemDataLoader setFieldsId(String customFieldsId){
		mFieldsId = customFieldsId;
		return this;
	}

	@Override
	protected void onLoadFilterData() {
		// Without an id from setFieldsId, the filter item's own id is used as the custom field
		// name to look up.
		if(TextUtils.isEmpty(mFieldsId))
			mFieldsId = mFilterItem.getId();
		mBundle = mActivity.getIntent().getExtras();
		if(mBundle != null){
			String mFrom = mBundle.getString("from");
			String mUseCache = mBundle.getString("useCache");
			
			if(!TextUtils.isEmpty(mFrom)){
				paramsHashMap.put("from", mFrom);
			}
			
			if(!TextUtils.isEmpty(mUseCache)){
				paramsHashMap.put("useCache", mUseCache);
			}
		}
		// The first loader stores the new request here; each later loader only adds itself as a
		// listener to it.
		Event event = (Event) mActivity.getIdTag("get_custom_event");
		if(event == null){
			event = CustomFieldsManager.getInstance().requestCustomFields(WUtils.getFunId(mActivity),
					mActivity.getIntent().getStringExtra("templateId"),
					mActivity,this,paramsHashMap);
			
			mActivity.setIdTag("get_custom_event", event);
		}else{
			event.addEventListener(this);
		}
		mActivity.manageEventListener(event,this);
	}

	@Override
	public void onEventRunEnd(Event event) {
		if(event.getEventCode() == CustomFieldsManager.getEventCode()){
			if(event.isSuccess()){
				CustomFieldsGroup group = event.findReturnParam(CustomFieldsGroup.class);
				// If no field matches, the item's use flag and name stay as they were.
				CustomFields cf = CustomFieldsManager.findCustomFieldsByName(group.mCustomFields, mFieldsId);
				if(cf != null){
					if(cf.is_use){
						mFilterItem.setIsUse(true);
						mFilterItem.setName(cf.getAlias());
					}else{
						mFilterItem.setIsUse(false);
					}
				}
			}
			setLoadFilterDataEnd();
		}
	}
}

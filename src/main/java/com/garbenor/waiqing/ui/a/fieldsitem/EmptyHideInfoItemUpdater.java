package com.garbenor.waiqing.ui.a.fieldsitem;

import android.text.TextUtils;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;

/**
 * A read-only row shown only while it has a value (its text); without one the row is hidden.
 */
public class EmptyHideInfoItemUpdater implements InfoItemAdapter.InfoItemUpdater{
	
	private final FieldsBaseActivity mActivity;
	
	public EmptyHideInfoItemUpdater(FieldsBaseActivity activity){
		mActivity = activity;
	}

	@Override
	public boolean onUpdateInfoItem(InfoItemAdapter.InfoItem item, DataContext dataContext) {
		InfoItemAdapter adapter = mActivity.findInfoItemAdapter(item.getId());
		if(adapter != null){
			if(TextUtils.isEmpty(dataContext.showString)){
				adapter.hideItem(item);
			}else{
				adapter.showItem(item);
			}
		}
		return false;
	}
}

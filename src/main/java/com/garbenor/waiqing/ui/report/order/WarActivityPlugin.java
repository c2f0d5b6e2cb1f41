package com.garbenor.waiqing.ui.report.order;

import android.os.Bundle;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;

import java.util.List;

/**
 * The warehouse row of an order (its id): the company's warehouses (/report/warehouse, the
 * runner the screen registers) are asked for when the screen is up; a company without any has no
 * warehouse row.
 */
public class WarActivityPlugin extends ActivityPlugin<FillActivity> implements BaseActivity.ActivityEventHandler{
	
	private final String mId;
	
	public WarActivityPlugin(String id){
		mId = id;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActivity.registerActivityEventHandlerEx("/report/warehouse", this);
		mActivity.pushEventNoProgress("/report/warehouse");
	}
	
	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		if(event.isSuccess()){
			List<?> warehouses = event.findReturnParam(List.class);
			FieldsItem item = mActivity.getFieldsItem(mId);
			if(item != null){
				item.setIsShow(warehouses != null && !warehouses.isEmpty());
			}
		}
	}
}

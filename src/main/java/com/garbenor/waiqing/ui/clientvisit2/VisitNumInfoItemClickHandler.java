/*
 * Opens a client's inspection records when the visit-count field is tapped, using the cli_id and
 * cli_name that ClientManageFunIdPlugin stored in the item's data context. Nothing happens without
 * a data context or with an empty client id.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import android.text.TextUtils;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;

import java.util.HashMap;

public class VisitNumInfoItemClickHandler implements FieldsBaseActivity.InfoItemClickHandler{
	
	@Override
	public void onHandleInfoItemClicked(InfoItemAdapter.InfoItem infoItem, int position,
			View view) {
		DataContext dc = infoItem.mDataContext;
		if (dc != null) {
			String cliId = (String) dc.getValue("cli_id");
			// 客户Id为空时不跳转
			if(TextUtils.isEmpty(cliId)){
				return;
			}
			String cliName = (String) dc.getValue("cli_name");
			HashMap<String, String> map=new HashMap<String, String>();
			map.put("clienteleId", cliId);
			// The view's context is cast to BaseActivity, so the row must be hosted by one.
			ShopInspectionRecordClientActivity.lunchActivity((BaseActivity)view.getContext(), cliId, cliName, map);
		}
	}
}

package com.garbenor.waiqing.ui.report.order;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.ui.report.ReportAddRunner;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportModifyRunner;
import com.garbenor.waiqing.utils.WUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fill screen of an order (fun 12): the client and the goods rows (the function's
 * OrderInfoItemGroupCreator). Its submit is the next step (OrderConfirmSubmitExecutor): the values go to
 * OrderConfirmActivity, which sends the order to /reportups/orderadd (/reportedit/ordercfyedit when
 * modifying); a sent order closes this screen.
 */
public class OrderFillActivity extends ReportFillActivity {
	
	/**
	 * The group id of the new order this form makes (the order's id until the server gives one).
	 */
	private String mDataGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mDataGroup = String.valueOf(XApplication.getFixSystemTime());
		super.onCreate(savedInstanceState);
		initEventRunner("/reportups/orderadd", "/reportedit/ordercfyedit",
				new ReportAddRunner("/reportups/orderadd"),
				new ReportModifyRunner("/reportedit/ordercfyedit"));
		new OrderConfirmSubmitExecutor(this);
	}
	
	/**
	 * The order as the confirm step shows it: its id (a new one's group id), the number of its
	 * goods rows and its money (the rows' prices added up), before any discount.
	 */
	@Override
	protected void onBuildHttpValues(HashMap<String, String> values) {
		super.onBuildHttpValues(values);
		// a modified order is sent under its own id, with its values this form doesn't show (its
		// warehouse, consignee and approver), which the confirm step shows
		if(isModify() && getModifyDataOrDraft() instanceof BaseItem){
			BaseItem order = (BaseItem)getModifyDataOrDraft();
			values.put("id", order.getId());
			for(Map.Entry<String, String> e : order.mPropertys.toMap().entrySet()){
				if(!values.containsKey(e.getKey())){
					values.put(e.getKey(), e.getValue());
				}
			}
		}
		if(TextUtils.isEmpty(values.get("id")) && TextUtils.isEmpty(values.get("data_group"))){
			values.put("data_group", mDataGroup);
		}
		String data = values.get(getReportInfoItemGroupCreator().getSubDataskey());
		if(TextUtils.isEmpty(data)){
			return;
		}
		try {
			JSONArray rows = new JSONArray(data);
			BigDecimal total = BigDecimal.ZERO;
			for(int i = 0;i < rows.length();i++){
				total = total.add(OrderUtils.createBigDecimal(rows.getJSONObject(i).optString("price")));
			}
			String money = WUtils.formatPrice(total.toPlainString());
			values.put("total_num", String.valueOf(rows.length()));
			values.put("amount_payable", money);
			values.put("total_price", money);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

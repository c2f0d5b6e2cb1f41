/*
 * Lists payment records. onCreate registers a SimpleGetListRunner that reads each returned row
 * into a PaymentRecord. onGetLoadEventCode names that same code, so the base list screen loads
 * through that runner, and PaymentRecordAdapter draws every row.
 */
package com.garbenor.waiqing.ui.report.payment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.os.Bundle;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.IDObject;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.DateFormatUtils;

/**
 * The clients' payment records (/payment/record/list, newest first): client, money, who took it
 * and when.
 */
public class PaymentRecordListActivity extends ListItemActivity<PaymentRecordListActivity.PaymentRecord>{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This code must match the one returned by onGetLoadEventCode, or loading finds no runner.
		mEventManager.registerEventRunner("/payment/record/list", 
				new SimpleGetListRunner("/payment/record/list", PaymentRecord.class));
	}
	
	@Override
	public String onGetLoadEventCode() {
		return "/payment/record/list";
	}

	@Override
	protected SetBaseAdapter<PaymentRecord> onCreateSetAdapter() {
		return new PaymentRecordAdapter();
	}
	
	public static class PaymentRecord extends IDObject{
		private static final long serialVersionUID = 1L;
		
		@JsonAnnotation(jsonKey = "cli_name,name")
		public String cli_name;
		@JsonAnnotation(jsonKey = "money,pay_money")
		public String money;
		@JsonAnnotation(jsonKey = "uname,user_name")
		public String uname;
		/**
		 * The time is handed as it is to DateFormatUtils.formatBarsYMdHm when the row is drawn.
		 */
		public long time;
		
		public PaymentRecord(String id) {
			super(id);
		}
	}
	
	private static class PaymentRecordAdapter extends SetBaseAdapter<PaymentRecord>{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a missing view is inflated; a recycled one is reused. Every text is set again
			// below, so no value from an earlier row stays on screen.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.payment_adapter_record);
			}
			// The info line is the taker's name, two spaces, then the formatted time. For example,
			// uname "ops" gives "ops  " followed by the time, and with no uname only the time
			// shows.
			PaymentRecord record = (PaymentRecord)getItem(position);
			((TextView)convertView.findViewById(R.id.tvName)).setText(record.cli_name);
			((TextView)convertView.findViewById(R.id.tvMoney)).setText(record.money);
			((TextView)convertView.findViewById(R.id.tvInfo)).setText(
					(record.uname == null ? "" : record.uname + "  ") + DateFormatUtils.formatBarsYMdHm(record.time));
			return convertView;
		}
	}
}

package com.garbenor.waiqing.ui.report.order;

import android.os.Bundle;

import com.garbenor.waiqing.ui.report.ReportAddRunner;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportModifyRunner;

/**
 * Fill screen of an order (fun 12): the client and the goods rows (the function's
 * OrderInfoItemGroupCreator). Its submit is the next step (OrderConfirmSubmitExecutor): the values go to
 * OrderConfirmActivity, which sends the order to /reportups/orderadd (/reportedit/ordercfyedit when
 * modifying); a sent order closes this screen.
 */
public class OrderFillActivity extends ReportFillActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initEventRunner("/reportups/orderadd", "/reportedit/ordercfyedit",
				new ReportAddRunner("/reportups/orderadd"),
				new ReportModifyRunner("/reportedit/ordercfyedit"));
		new OrderConfirmSubmitExecutor(this);
	}
}

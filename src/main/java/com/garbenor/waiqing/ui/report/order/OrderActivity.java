package com.garbenor.waiqing.ui.report.order;

import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.approval.ApprovalSetAdapter;
import com.garbenor.waiqing.ui.report.ReportPhotoActivity;
import com.garbenor.waiqing.ui.report.compete.CompeteReportAdapter;

/**
 * The orders (funs 12 and 103), listed from /reportlist/ordercfylist in the function's
 * PerspectiveTab3Activity with the drafts above them; and how an order's state is shown
 * (OrderUtils.setOrderStatus).
 */
public class OrderActivity extends ReportPhotoActivity<OrderCfy> {
	
	@Override
	protected void initReportActivity() {
		initEventAndRunner("/reportups/orderadd", "/reportedit/ordercfyedit", "/reportdel/orderdel",
				"/reportlist/ordercfylist", new SimpleGetListRunner("/reportlist/ordercfylist", OrderCfy.class));
	}

	@Override
	public Class<OrderCfy> getItemClass() {
		return OrderCfy.class;
	}

	@Override
	protected SetBaseAdapter<OrderCfy> onCreateSetAdapter() {
		return new CompeteReportAdapter<OrderCfy>();
	}
	
	/**
	 * An order's state as a message about it shows it: the approval's status with its icon,
	 * "passed by me" when the user approved it himself (isSpForApproval).
	 */
	public static class MessageOrderStatusUIProvider{
		
		public void onSetApproveStatus(TextView tvStatus, String status, boolean isSpForApproval){
			ApprovalSetAdapter.setStatusForIM(tvStatus, status, isSpForApproval);
		}
	}
}

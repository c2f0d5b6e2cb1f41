package com.garbenor.waiqing.ui.report.order;

import android.widget.TextView;

import com.garbenor.waiqing.ui.approval.ApprovalSetAdapter;

/**
 * The order function's screens (its list is the function's PerspectiveTab3Activity): how an
 * order's state is shown (OrderUtils.setOrderStatus).
 */
public class OrderActivity {
	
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

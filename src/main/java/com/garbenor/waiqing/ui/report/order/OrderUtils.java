package com.garbenor.waiqing.ui.report.order;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;

import java.math.BigDecimal;

/**
 * Helpers of the order screens.
 */
public class OrderUtils {
	
	/**
	 * A money amount as a BigDecimal: 0 for an empty or unreadable text.
	 */
	public static BigDecimal createBigDecimal(String value){
		if(TextUtils.isEmpty(value)){
			return BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(value.trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}
	
	/**
	 * The request code the deliver screen answers under (OrderDetailModifyDeliverPlugin).
	 */
	public static final int RequestCode_Deliver = 4201;
	
	/**
	 * Opens the choice of who delivers the order (OrderDeliverChooseActivity, the people of the
	 * order's maker uid); the order's id comes back with the choice under "order_id".
	 */
	public static void launchOrderDeliverActivity(Activity activity, String orderId, String uid){
		Bundle bundle = new Bundle();
		bundle.putString("order_id", orderId);
		bundle.putString("uid", uid);
		bundle.putInt(OrderDeliverChooseActivity.Extra_MaxCount, 1);
		SystemUtils.launchActivityForResult(activity, OrderDeliverChooseActivity.class, bundle, RequestCode_Deliver);
	}
	
	/**
	 * Shows the order's state in the view: its approval state, through the provider (the
	 * approval's status; whether the user himself approved it).
	 */
	public static void setOrderStatus(OrderActivity.MessageOrderStatusUIProvider provider, TextView tv, OrderCfy order){
		provider.onSetApproveStatus(tv, order.status, order.isMeApproved());
	}
}

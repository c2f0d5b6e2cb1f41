package com.garbenor.waiqing.ui.report.order;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.approval.ApprovalInfo;
import com.garbenor.waiqing.ui.common_module.R;

/**
 * The shipping step of an order's timeline (delivery_3): shipped, by whom (the step's users, the
 * delivery people), with a call button as the other steps.
 */
public class OrderDeliverStatusUIProvider extends OrderStatusUIProvider{

	public OrderDeliverStatusUIProvider(Activity activity) {
		super(activity);
	}
	
	@Override
	protected void onSetStatus(ApprovalInfo info, TextView tvInfo, TextView tvTime, ImageView ivAvatar) {
		SystemUtils.setTextColorResId(tvInfo, R.color.normal_black);
		tvInfo.setText(R.string.report_order_delivery_status_3);
		ivAvatar.setImageResource(R.drawable.default2_avatar_agree_80);
	}
}

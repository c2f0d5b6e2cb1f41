/*
 * Builds one row of an order's timeline from an ApprovalInfo: it inflates the approval row layout,
 * shows the step's time, lets onSetStatus choose the colour, text and avatar, and adds a call
 * button. onSetStatus is the hook that subclasses replace; OrderDeliverStatusUIProvider uses it
 * for the shipping step. The call button is only added for a step whose first user is not the
 * local user and has a phone number.
 */
package com.garbenor.waiqing.ui.report.order;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.im.IMKernel;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.model.UserDetail;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsItem;
import com.garbenor.waiqing.ui.approval.ApprovalInfo;
import com.garbenor.waiqing.ui.approval.ApprovalStatusAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.BundleBuilder;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

/**
 * A step of an order's timeline (OrderCfy's process: its verify steps and its arrival,
 * delivery_1): the step's colour, text and avatar by its status, its time, and a call button for
 * the step's first user when it is someone else with a known phone.
 */
public class OrderStatusUIProvider implements ApprovalFieldsItem.ApproveStatusUIProvider{
	
	protected final Activity mActivity;
	
	public OrderStatusUIProvider(Activity activity){
		mActivity = activity;
	}

	@Override
	public View onBuildStatusUI(ApprovalStatusAdapter adapter, ApprovalInfo info) {
		View view = SystemUtils.inflate(mActivity, R.layout.approval_adapter_info);
		ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
		TextView tvInfo = (TextView) view.findViewById(R.id.tvInfo);
		TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
		// The time is made visible before onSetStatus runs, so a status may hide it again; the
		// waiting status does.
		tvTime.setVisibility(View.VISIBLE);
		tvTime.setText(DateFormatUtils.formatBarsYMdHm(info.time));
		onSetStatus(info, tvInfo, tvTime, ivAvatar);
		addCallButton(adapter, info, (ImageView) view.findViewById(R.id.btn));
		return view;
	}
	
	/**
	 * The step's text and avatar by its status.
	 */
	protected void onSetStatus(ApprovalInfo info, TextView tvInfo, TextView tvTime, ImageView ivAvatar){
		// Statuses are compared with OrderCfy's fixed values rather than raw codes. A status that
		// matches none of the four branches keeps the layout's default text and avatar.
		if(OrderCfy.fixVerifyStatus("0").equals(info.status)){
			SystemUtils.setTextColorResId(tvInfo, R.color.red_orange);
			tvInfo.setText(R.string.report_order_verify_dis_1);
			ivAvatar.setImageResource(R.drawable.default2_avatar_disagree_80);
		}else if(OrderCfy.fixVerifyStatus("1").equals(info.status)){
			SystemUtils.setTextColorResId(tvInfo, R.color.normal_black);
			tvInfo.setText(R.string.report_order_verify_pass_1);
			ivAvatar.setImageResource(R.drawable.default2_avatar_agree_80);
		}else if(OrderCfy.fixVerifyStatus("2").equals(info.status)){
			tvTime.setVisibility(View.GONE);
			SystemUtils.setTextColorResId(tvInfo, R.color.red_orange);
			tvInfo.setText(R.string.report_order_verify_wait);
			ivAvatar.setImageResource(R.drawable.default_avatar_audit);
		}else if(OrderCfy.fixDeliveryStatus("1").equals(info.status)){
			SystemUtils.setTextColorResId(tvInfo, R.color.normal_black);
			tvInfo.setText(R.string.report_order_delivery_status_1);
			ivAvatar.setImageResource(R.drawable.default2_avatar_agree_80);
		}
	}
	
	private void addCallButton(ApprovalStatusAdapter adapter, ApprovalInfo info, ImageView btn){
		// Only the step's first user can be called.
		IdAndName user = WUtils.getFirstItem(info.user);
		if(user == null || IMKernel.isLocalUser(user.id)){
			return;
		}
		// The user's own tel value is preferred. When it is empty, the phone falls back to the
		// cached contact card, if one is cached.
		String phone = user.mPropertys.getStringValue("tel");
		if(TextUtils.isEmpty(phone)){
			UserDetail userDetail = (UserDetail) VCardProvider.getInstance().getCache(user.getId());
			if(userDetail != null){
				phone = userDetail.phone;
			}
		}
		// Without a phone the button is left as the layout has it.
		if(!TextUtils.isEmpty(phone)){
			btn.setVisibility(View.VISIBLE);
			btn.setImageResource(adapter.getPhoneIcon());
			// The id, name and phone go in the button's tag, and the click listener reads them
			// back from the view it receives.
			btn.setTag(new BundleBuilder()
					.putString("uid", user.getId())
					.putString("uname", user.name)
					.putString("phone", phone)
					.build());
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle tag = (Bundle) v.getTag();
					WUtils.showClickMessageDialog((Activity) v.getContext(),
							tag.getString("uid"), tag.getString("uname"), tag.getString("phone"));
				}
			});
		}
	}
}

package com.garbenor.waiqing.ui.approval;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

/**
 * The one-row section of a detail screen that shows an approval's process: one view per step
 * (the submitter first, then each approver), built by the provider registered for the step's
 * status or else as an avatar, the approver's name with the step's decision and remark, and its
 * time.
 */
public abstract class ApprovalStatusAdapter extends HideableAdapter {

	public HashMap<String, ApprovalFieldsItem.ApproveStatusUIProvider> mMapStatusToApproveStatusUIProvider;

	public abstract void setTitle(CharSequence title);

	/**
	 * Shows the process of detail.
	 */
	public void update(ApprovalProcessDetail detail) {
		onUpdate(detail);
		notifyDataSetChanged();
	}

	protected abstract void onUpdate(ApprovalProcessDetail detail);

	/**
	 * The width (pixels) the step views have.
	 */
	protected abstract int getViewProcessWidth();

	public int getPhoneIcon() {
		return R.drawable.tab2_btn_call;
	}

	/**
	 * Fills viewProcess with one view per step of detail; viewLine (the line joining the steps)
	 * shows only when there is more than one step.
	 */
	protected void buildProcessListView(ApprovalProcessDetail detail, LinearLayout viewProcess, View viewLine) {
		viewProcess.removeAllViews();
		int count = detail == null ? 0 : detail.process_list.size();
		for (int i = 0; i < count; i++) {
			ApprovalInfo info = detail.process_list.get(i);
			ApprovalFieldsItem.ApproveStatusUIProvider provider = mMapStatusToApproveStatusUIProvider == null ? null
					: mMapStatusToApproveStatusUIProvider.get(info.status);
			View view = provider == null ? buildStepView(viewProcess, info, i == 0) : provider.onBuildStatusUI(this, info);
			if (view != null) {
				viewProcess.addView(view, new LinearLayout.LayoutParams(getViewProcessWidth(),
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
		if (viewLine != null) {
			viewLine.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
		}
	}

	private View buildStepView(LinearLayout parent, ApprovalInfo info, boolean submitter) {
		View view = SystemUtils.inflate(parent.getContext(), R.layout.approval_adapter_info);
		ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
		TextView tvInfo = (TextView) view.findViewById(R.id.tvInfo);
		TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
		IdAndName user = WUtils.getLastItem(info.user);
		String name = user == null ? "" : user.name;
		if (user != null) {
			VCardProvider.getInstance().setAvatar(ivAvatar, user.id);
		}
		StringBuilder text = new StringBuilder(name == null ? "" : name);
		if (submitter) {
			text.append(" ").append(WUtils.getString(R.string.submit));
		} else if ("1".equals(info.status)) {
			text.append(" ").append(WUtils.getString(R.string.approval_agree));
		} else if ("3".equals(info.status)) {
			text.append(" ").append(WUtils.getString(R.string.approval_disagree));
		} else if ("2".equals(info.status)) {
			text.append(" ").append(WUtils.getString(R.string.approval_wait_approval));
		}
		if (!TextUtils.isEmpty(info.remark)) {
			text.append("：").append(info.remark);
		}
		tvInfo.setText(text);
		if (info.time > 0 && !"2".equals(info.status)) {
			tvTime.setVisibility(View.VISIBLE);
			tvTime.setText(DateFormatUtils.formatBarsYMdHm(info.time));
		} else {
			tvTime.setVisibility(View.GONE);
		}
		return view;
	}
}

/*
 * Builds the row view for one step of a returns approval history. The row shows the step's time, a
 * status text and avatar for verify steps, and a phone button when another user's number is known.
 * The detail activity is the context for inflation, and the adapter supplies the phone icon.
 * Contact details travel in the button's tag, so the click handler reads them from the clicked
 * view.
 */
package com.garbenor.waiqing.ui.report.returns;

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

public class ReturnsStatusUIProvider implements ApprovalFieldsItem.ApproveStatusUIProvider {

    /**
     * Used only as the context for inflating each row.
     */
    private final ReturnsDetailActivity mActivity;

    public ReturnsStatusUIProvider(ReturnsDetailActivity activity) {
        mActivity = activity;
    }

    @Override
    public View onBuildStatusUI(final ApprovalStatusAdapter adapter,
                                final ApprovalInfo approvalInfo) {
        View view = SystemUtils.inflate(mActivity, R.layout.approval_adapter_info);
        ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
        TextView tvInfo = (TextView) view.findViewById(R.id.tvInfo);
        TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
        ImageView btn = (ImageView) view.findViewById(R.id.btn);

        // The time is shown for every step; only the waiting status below hides it again.
        tvTime.setVisibility(View.VISIBLE);
        tvTime.setText(DateFormatUtils.formatBarsYMdHm(approvalInfo.time));

        // Only steps accepted by Returns.isVerify get status styling. Statuses equal to
        // Returns.fixVerifyStatus(0), (1) and (2) select the rejected, passed and waiting text and
        // avatar. Any other status keeps the layout defaults.
        if (Returns.isVerify(approvalInfo)) {
            if (Returns.fixVerifyStatus(0).equals(approvalInfo.status)) {
                SystemUtils.setTextColorResId(tvInfo, R.color.red_orange);
                tvInfo.setText(R.string.report_order_verify_dis_1);
                ivAvatar.setImageResource(R.drawable.default2_avatar_disagree_80);
            } else if (Returns.fixVerifyStatus(1).equals(approvalInfo.status)) {
                SystemUtils.setTextColorResId(tvInfo, R.color.normal_black);
                tvInfo.setText(R.string.report_order_verify_pass_1);
                ivAvatar.setImageResource(R.drawable.default2_avatar_agree_80);
            } else if (Returns.fixVerifyStatus(2).equals(approvalInfo.status)) {
                tvTime.setVisibility(View.GONE);
                SystemUtils.setTextColorResId(tvInfo, R.color.red_orange);
                tvInfo.setText(R.string.report_order_verify_wait);
                ivAvatar.setImageResource(R.drawable.default_avatar_audit);
            }
        }

        // Only the first user of the step is used, and no button is offered when that user is the
        // local user.
        IdAndName user = WUtils.getFirstItem(approvalInfo.user);
        if (user != null && !IMKernel.isLocalUser(user.id)) {
            // The user's "tel" property is tried first; if it is empty, the phone comes from the
            // cached UserDetail. With neither, the button keeps its inflated visibility.
            String phone = user.mPropertys.getStringValue("tel");
            if (TextUtils.isEmpty(phone)) {
                UserDetail userDetail = (UserDetail) VCardProvider.getInstance().getCache(user
                        .getId());
                if (userDetail != null) {
                    phone = userDetail.phone;
                }
            }
            if (!TextUtils.isEmpty(phone)) {
                // Id, name and phone are packed into the tag so the listener does not need to
                // capture this step's user.
                Bundle bundle = new BundleBuilder()
                        .putString("uid", user.getId())
                        .putString("uname", user.name)
                        .putString("phone", phone)
                        .build();
                btn.setVisibility(View.VISIBLE);
                btn.setImageResource(adapter.getPhoneIcon());
                btn.setTag(bundle);
                // The handler reads the Bundle back from the clicked view and casts that view's
                // context to Activity to show the dialog.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle tag = (Bundle) v.getTag();
                        String uid = tag.getString("uid");
                        String uname = tag.getString("uname");
                        String phone = tag.getString("phone");
                        WUtils.showClickMessageDialog((Activity) v.getContext(),
                                uid, uname, phone);
                    }
                });
            }
        }
        return view;
    }
}

/*
 * Modal dialog that lists, per group, how many setup items are still incomplete. One button opens
 * CheckSetHelperActivity and the other defers by asking SetupHelperReminderManager to schedule a
 * reminder. The dialog cannot be closed by touching outside or with the back key, so those two
 * buttons are the only ways out. Both buttons end in dismissAndNotify, which tells
 * SetupHelperBlockingManager the dialog is gone so its duplicate-dialog check no longer sees it.
 */
package com.garbenor.waiqing.setupassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.tools.CheckSetHelperActivity;
import com.garbenor.waiqing.ui.a.dialog.BaseDialog;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * 阻断弹窗。
 * <ul>
 *   <li>布局：{@code R.layout.dialog_setup_helper_blocking}</li>
 *   <li>不允许外部点击关闭（{@code setCanceledOnTouchOutside(false)}）</li>
 *   <li>不允许返回键关闭（{@link #onKeyDown(int, KeyEvent)} 拦截返回键）</li>
 *   <li>点击确认按钮：跳 {@link CheckSetHelperActivity}</li>
 *   <li>点击取消按钮：调用 reminderManager.scheduleReminderIfNeeded()</li>
 * </ul>
 */
public class SetupHelperBlockingDialog extends BaseDialog {

    /**
     * Per-group incomplete counts; a group with a zero or negative count has its row hidden.
     */
    private int mLocationCount;
    private int mAppCount;
    private int mBatteryCount;
    /** 子标题自定义文案；为空时保留布局中的默认文案 */
    private String mCustomSubtitle;

    public SetupHelperBlockingDialog(Context context, int locationCount, int appCount, int batteryCount) {
        this(context, locationCount, appCount, batteryCount, null);
    }

    public SetupHelperBlockingDialog(Context context, int locationCount, int appCount,
                                     int batteryCount, String customSubtitle) {
        super(context);
        mLocationCount = locationCount;
        mAppCount = appCount;
        mBatteryCount = batteryCount;
        mCustomSubtitle = customSubtitle;
        // Being non-cancelable, together with the onKeyDown override, keeps the back key from
        // closing the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Counts are bound before the subtitle; both only touch views looked up by id and skip any
        // that are missing.
        bindCountsToView();
        applyCustomSubtitle();
    }

    private void applyCustomSubtitle() {
        // Both null and "" leave the layout's default subtitle in place.
        if (TextUtils.isEmpty(mCustomSubtitle)) {
            return;
        }
        TextView tv = (TextView) findViewById(R.id.tvSubtitle);
        if (tv != null) {
            tv.setText(mCustomSubtitle);
        }
    }

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.dialog_setup_helper_blocking);
    }

    @Override
    protected View onCreateBtnOK() {
        return findViewById(R.id.btnGoSetup);
    }

    @Override
    protected View onCreateBtnCancel() {
        return findViewById(R.id.btnLater);
    }

    /**
     * Shows a row only for a positive count, formatting that count into the group's string; for
     * counts of location 2, app 0 and battery 1, the location and battery rows show and the app
     * row is gone.
     */
    private void bindCountsToView() {
        TextView tvLocation = (TextView) findViewById(R.id.tvGroupLocation);
        TextView tvApp = (TextView) findViewById(R.id.tvGroupApp);
        TextView tvBattery = (TextView) findViewById(R.id.tvGroupBattery);
        if (tvLocation != null) {
            if (mLocationCount > 0) {
                tvLocation.setVisibility(View.VISIBLE);
                tvLocation.setText(WUtils.getString(R.string.setup_helper_block_group_location_format,
                        Integer.valueOf(mLocationCount)));
            } else {
                tvLocation.setVisibility(View.GONE);
            }
        }
        if (tvApp != null) {
            if (mAppCount > 0) {
                tvApp.setVisibility(View.VISIBLE);
                tvApp.setText(WUtils.getString(R.string.setup_helper_block_group_app_format,
                        Integer.valueOf(mAppCount)));
            } else {
                tvApp.setVisibility(View.GONE);
            }
        }
        if (tvBattery != null) {
            if (mBatteryCount > 0) {
                tvBattery.setVisibility(View.VISIBLE);
                tvBattery.setText(WUtils.getString(R.string.setup_helper_block_group_battery_format,
                        Integer.valueOf(mBatteryCount)));
            } else {
                tvBattery.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onBtnOkClicked(View v) {
        SetupHelperLogger.getInstance().log("blocking dialog OK clicked");
        // 非 Activity 的 Context 需以新任务方式启动
        try {
            Context ctx = getContext();
            if (ctx instanceof android.app.Activity) {
                SystemUtils.launchActivity((android.app.Activity) ctx, CheckSetHelperActivity.class);
            } else {
                Intent intent = new Intent(ctx, CheckSetHelperActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        } catch (Exception e) {
            // A launch failure is only logged, and the dialog still closes below.
            SetupHelperLogger.getInstance().warn("launch CheckSetHelperActivity failed: " + e.getMessage());
        }
        dismissAndNotify();
    }

    @Override
    protected void onBtnCancleClicked(View v) {
        SetupHelperLogger.getInstance().log("blocking dialog later clicked");
        // Deferring hands scheduling to the reminder manager and then closes the dialog the same
        // way as the OK path.
        SetupHelperReminderManager.getInstance().scheduleReminderIfNeeded();
        dismissAndNotify();
    }

    private void dismissAndNotify() {
        try {
            dismiss();
        } catch (Exception ignored) { }
        // This call runs even if dismiss throws, so the manager's dialog reference is always
        // cleared and a later showBlockingModal is not skipped as "already showing".
        SetupHelperBlockingManager.getInstance().onDialogDismissed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截返回键 — 弹窗模态不允许关闭
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the back key keeps it from the default handling; every other key goes to
            // the superclass.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

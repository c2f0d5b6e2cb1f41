/*
 * Shows the outcome of one random check in a WindowDialog. It shows the check time as its title
 * and a success or failure image, text and color. The close button dismisses the dialog first and
 * then runs the caller's callback, if one was given. The caller must call show; dismiss can also
 * be called directly, and then the callback does not run.
 */
package com.garbenor.waiqing.face;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.a.dialog.WindowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RandomCheckResultWindowDialog {

    private final WindowDialog mDialog;
    /**
     * Optional callback; it runs only from the close button, after the dialog is already
     * dismissed.
     */
    private final Runnable mCloseRunnable;

    /**
     * @param context   上下文
     * @param checkOk   是否验证成功
     * @param onClose   关闭回调（关闭后执行）
     * @param timestamp 抽查时间，秒级时间戳；&lt;= 0 时显示当前时间
     */
    public RandomCheckResultWindowDialog(Context context, boolean checkOk, Runnable onClose, long timestamp) {
        mDialog = new WindowDialog(context);
        mCloseRunnable = onClose;
        View contentView = SystemUtils.inflate(context, R.layout.dialog_face_check_result);
        mDialog.setContentView(contentView);

        TextView titleView = (TextView) mDialog.findViewById(R.id.tv_title);
        ImageView imgFlag = (ImageView) mDialog.findViewById(R.id.img_flag);
        TextView tvFlag = (TextView) mDialog.findViewById(R.id.tv_flag);
        TextView btnClose = (TextView) mDialog.findViewById(R.id.btn_close);

        // 设置抽查时间
        SimpleDateFormat timeFormat = new SimpleDateFormat(
                context.getString(R.string.face_random_check_time_pattern),
                Locale.getDefault());
        // The timestamp is in seconds, so it is scaled by 1000 into milliseconds; a value of 0 or
        // below falls back to the current time.
        Date checkTime = timestamp > 0 ? new Date(timestamp * 1000L) : new Date();
        String timeText = timeFormat.format(checkTime);
        titleView.setText(timeText);

        // The same image, text and color views serve both outcomes; only their resources differ.
        if (checkOk) {
            imgFlag.setImageResource(R.drawable.img_check_success);
            tvFlag.setText(R.string.face_random_check_verify_yes);
            tvFlag.setTextColor(context.getResources().getColor(R.color.face_check_success));
        } else {
            imgFlag.setImageResource(R.drawable.img_check_failure);
            tvFlag.setText(R.string.face_random_check_verify_no);
            tvFlag.setTextColor(context.getResources().getColor(R.color.face_check_failure));
        }

        btnClose.setOnClickListener(v -> {
            dismiss();
            if (mCloseRunnable != null) {
                mCloseRunnable.run();
            }
        });
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}

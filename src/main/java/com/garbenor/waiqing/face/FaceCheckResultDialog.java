/*
 * Shows the result of a random face check as a full-width dialog that the user cannot cancel. The
 * title shows a time, and an icon, message and text colour show success or failure. The close
 * button dismisses the dialog and then calls the optional listener with BUTTON_POSITIVE.
 */
package com.garbenor.waiqing.face;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FaceCheckResultDialog extends Dialog {

    /**
     * When this is null, closing only dismisses the dialog. It can be set at any point before the
     * close button is tapped.
     */
    private DialogInterface.OnClickListener listener;

    public void setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    public FaceCheckResultDialog(Context context, boolean ok) {
        // Passing 0 makes the title show the current time.
        this(context, ok, 0);
    }

    /** checkStartSeconds is the task's expected start in seconds; 0 shows the current time. */
    public FaceCheckResultDialog(Context context, boolean ok, long checkStartSeconds) {
        super(context, R.style.dialog);

        setContentView(R.layout.dialog_face_check_result);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

        // Outside touches and the back key cannot dismiss the dialog, so the close button is the
        // only way out.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        TextView title = findViewById(R.id.tv_title);
        if (title != null) {
            // Seconds are scaled by 1000L to milliseconds and formatted as HH:mm in the device's
            // zone, followed by the pattern's fixed text. For example, 3600 becomes a Date of
            // 3600000 ms, which reads 01:00 in UTC.
            title.setText(new SimpleDateFormat("HH:mm 随机抽查", Locale.getDefault()).format(checkStartSeconds > 0 ? new Date(checkStartSeconds * 1000L) : new Date()));
        }

        ImageView img_flag = findViewById(R.id.img_flag);
        TextView tv_flag = findViewById(R.id.tv_flag);

        if (ok) {
            img_flag.setImageResource(R.drawable.img_check_success);
            tv_flag.setText(R.string.face_random_check_verify_yes);
            tv_flag.setTextColor(getContext().getResources().getColor(R.color.face_check_success));
        } else {
            img_flag.setImageResource(R.drawable.img_check_failure);
            tv_flag.setText(R.string.face_random_check_verify_no);
            tv_flag.setTextColor(getContext().getResources().getColor(R.color.face_check_failure));
        }

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener sees it
                // already closed.
                dismiss();
                if (listener != null) {
                    listener.onClick(FaceCheckResultDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
    }

}

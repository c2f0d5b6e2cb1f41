/*
 * Shows a full-width countdown dialog that asks the user to finish face verification within a time
 * limit, titled with the check's start time. The constructor lays out the window, renders the
 * initial remaining time and starts a java.util.Timer that ticks every second on its own thread.
 * Each tick lowers remainingTimeMillis and posts the redraw to the main looper through
 * mainHandler. The single listener gets BUTTON_POSITIVE or BUTTON_NEGATIVE from the two buttons
 * and BUTTON_NEUTRAL when time runs out; none of these dismiss the dialog, so the listener must do
 * it.
 */
package com.garbenor.waiqing.face;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FaceRandomCheckDialog extends Dialog {
    /**
     * Read only when a button is clicked or time runs out, so setListener may be called after
     * construction as long as it is before the user acts.
     */
    private DialogInterface.OnClickListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public void setListener(DialogInterface.OnClickListener onClickListener){
        this.listener = onClickListener;
    }

    public FaceRandomCheckDialog(Context context) {
        // Defaults to a 15-minute limit (900000 ms) and a title showing the current time.
        this(context, 15 * 60 * 1000L, 0);
    }

    /** checkStartSeconds is the task's expected start in seconds; 0 shows the current time. */
    public FaceRandomCheckDialog(Context context, long remainingTimeMillis, long checkStartSeconds) {
        super(context,R.style.dialog);
        this.remainingTimeMillis = remainingTimeMillis;

        setContentView(R.layout.dialog_face_random_check);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }

        // Together with setCancelable(false), neither the back key nor an outside touch can close
        // the dialog; only the listener's handling of a button or timeout can.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        TextView title = (TextView) findViewById(R.id.tv_title);
        if (title != null) {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf  = new SimpleDateFormat("HH:mm 随机抽查", Locale.getDefault());
            // Seconds are scaled to milliseconds for Date. The pattern's Chinese text contains no
            // ASCII letters, so it prints literally after the hour and minute; a start of 09:30
            // gives "09:30 随机抽查".
            title.setText(sdf.format(checkStartSeconds > 0 ? new Date(checkStartSeconds * 1000L) : new Date()));
        }

        // Field initializers have already run and the given remaining time is set, so this shows it before the first tick.
        updateCountdownDisplay();
        startCountdown();

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(listener != null){
                    listener.onClick(FaceRandomCheckDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(listener != null){
                    listener.onClick(FaceRandomCheckDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
    }

    /**
     * The 15-minute initializer is only a default; every constructor path assigns the real limit
     * afterwards.
     */
    private long remainingTimeMillis = 15 * 60 * 1000L;
    /**
     * Non-null only while a countdown runs; cancelCountdown clears it.
     */
    private Timer countdownTimer;

    private void startCountdown() {
        countdownTimer = new Timer();
        // Zero initial delay makes the first tick fire at once, so with 900000 ms the display
        // moves from 15:00 to 14:59 right after the dialog opens.
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Decremented on the timer thread, while the redraw and the zero check read it on
                // the main thread inside the posted runnable.
                remainingTimeMillis -= 1000;

                // 切换到主线程更新 UI 和触发回调
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 更新倒计时显示
                        updateCountdownDisplay();

                        // 检查是否倒计时结束
                        if (remainingTimeMillis <= 0) {
                            if(listener != null){
                                listener.onClick(FaceRandomCheckDialog.this,DialogInterface.BUTTON_NEUTRAL);
                            }

                            cancelCountdown();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    private void updateCountdownDisplay() {

        TextView flag = (TextView) findViewById(R.id.tv_flag);
        if (flag != null) {
            // Integer division: 125000 ms gives 2 minutes and 5 seconds, shown as "02 分 05 秒", and
            // -500 ms shows "00 分 00 秒".
            long minutes = remainingTimeMillis / 1000 / 60;
            long seconds = remainingTimeMillis / 1000 % 60;

            String ymd = String.format(Locale.getDefault(), "%02d 分 %02d 秒", minutes, seconds);

            String res = "请本人在 " + ymd + " 内按要求完成人脸识别验证";
            SpannableString spannableString = new SpannableString(res);
            // The formatted time is always found because res is built from it, and only that span
            // is colored red.
            int startIndex = res.indexOf(ymd);
            int endIndex  =startIndex + ymd.length();

            if(startIndex>=0){
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
                spannableString.setSpan(colorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            flag.setText(spannableString);
        }
    }

    public void cancelCountdown() {
        // Nulling the field makes any later call do nothing.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

}

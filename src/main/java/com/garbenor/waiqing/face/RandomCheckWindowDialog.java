/*
 * Shows the face random-check prompt in a WindowDialog with a one-second countdown and reports
 * three outcomes through one DialogInterface listener: positive for start, negative for cancel,
 * and neutral when the countdown reaches zero. show opens the dialog and starts the timer, and
 * dismiss stops the timer before closing it. The timer ticks on its own thread, but the display
 * update and the timeout callback are posted to the main thread.
 */
package com.garbenor.waiqing.face;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.a.dialog.WindowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 人脸随机抽查提醒窗口，支持回调和倒计时
 */
public class RandomCheckWindowDialog {

    private final Context mContext;
    private final WindowDialog mDialog;
    private DialogInterface.OnClickListener mListener;
    private Timer mCountdownTimer;
    /**
     * Written by the timer thread and read on the main thread; it can go below zero on the last
     * tick.
     */
    private long mRemainingTimeMillis;

    /**
     * Bound to the main looper so that view updates and listener calls made from timer ticks run
     * on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Equals 15 × 60 × 1000 = 900,000 ms.
     */
    private static final long DEFAULT_COUNTDOWN_MILLIS = 15 * 60 * 1000L;

    private final TextView mTitleView;
    private final TextView mFlagView;
    private final ImageView mImageView;

    /**
     * @param context       上下文
     * @param countdownMs   核验倒计时（毫秒）
     * @param checkTimeSec  抽查开始时间，秒级时间戳；&lt;= 0 时顶部显示当前时间
     */
    public RandomCheckWindowDialog(Context context, long countdownMs, long checkTimeSec) {
        this.mContext = context;
        // A countdown of 0 or below falls back to the 15-minute default.
        this.mRemainingTimeMillis = countdownMs > 0 ? countdownMs : DEFAULT_COUNTDOWN_MILLIS;
        this.mDialog = new WindowDialog(context);
        View contentView = SystemUtils.inflate(context, R.layout.dialog_face_random_check);
        mDialog.setContentView(contentView);
        mTitleView  = (TextView) mDialog.findViewById(R.id.tv_title);
        mFlagView  = (TextView) mDialog.findViewById(R.id.tv_flag);
        mImageView = (ImageView) mDialog.findViewById(R.id.img_flag);
        mImageView.setImageResource(R.drawable.img_face);

        TextView btnStart = (TextView) mDialog.findViewById(R.id.btn_start);
        TextView btnCancel = (TextView) mDialog.findViewById(R.id.btn_cancel);

        // 设置按钮点击事件
        btnStart.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
            }
        });

        btnCancel.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClick(mDialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });

        SimpleDateFormat fmt = new SimpleDateFormat(
                context.getString(R.string.face_random_check_time_pattern),
                Locale.getDefault());
        Date displayDate = checkTimeSec > 0 ? new Date(checkTimeSec * 1000L) : new Date();
        String timeText = fmt.format(displayDate);
        mTitleView.setText(timeText);
        // Fills in the full countdown text before show, so the first frame already shows, for
        // example, 15:00 for the default.
        updateCountdownDisplay();
    }

    public RandomCheckWindowDialog(Context context) {
        this(context, DEFAULT_COUNTDOWN_MILLIS, 0L);
    }

    public void setListener(DialogInterface.OnClickListener listener) {
        this.mListener = listener;
    }

    /**
     * The countdown starts only once the dialog is shown, so time spent before show is not
     * counted.
     */
    public void show() {
        mDialog.show();
        startCountdown();
    }

    public void dismiss() {
        cancelCountdown();
        mDialog.dismiss();
    }

    /**
     * Safe to call again: it clears the field after cancelling, and a later startCountdown creates
     * a new Timer.
     */
    public void cancelCountdown() {
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }
    }

    public boolean isShown() {
        return mDialog.isShown();
    }

    public long getRemainingTimeMillis() {
        return mRemainingTimeMillis;
    }

    /**
     * Any running timer is cancelled first, so calling show twice does not double the tick rate.
     * With no initial delay, the first tick takes off one second right away, so the default first
     * shows 15:00 and then 14:59.
     */
    private void startCountdown() {
        cancelCountdown();
        mCountdownTimer = new Timer();
        mCountdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mRemainingTimeMillis -= 1000;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateCountdownDisplay();
                        // The zero check runs on the main thread after the display update. The
                        // timer is cancelled before the neutral callback fires, so the timeout is
                        // reported only once.
                        if (mRemainingTimeMillis <= 0) {
                            cancelCountdown();
                            if (mListener != null) {
                                // 倒计时结束
                                mListener.onClick(mDialog, DialogInterface.BUTTON_NEUTRAL);
                            }
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    private void updateCountdownDisplay() {
        // Whole minutes and leftover seconds; for example, 125,000 ms gives 2 minutes and 5
        // seconds.
        long minutes = mRemainingTimeMillis / 1000 / 60;
        long seconds = (mRemainingTimeMillis / 1000) % 60;
        String countdownText = String.format(Locale.getDefault(),
                mContext.getString(R.string.face_random_check_countdown_min_sec), minutes, seconds);
        String message = mContext.getString(R.string.face_random_check_countdown_tip, countdownText);
        SpannableString spannable = new SpannableString(message);
        // Only the first match of the countdown text is colored red; if the tip template does not
        // contain it, the message is shown without color.
        int start = message.indexOf(countdownText);
        if (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(Color.RED), start, start + countdownText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mFlagView.setText(spannable);
    }
}

/*
 * Shows a two-button confirmation window while counting a time budget down in one-second steps on
 * the main looper. show() opens the dialog and starts the countdown, and reaching zero dismisses
 * it and reports onTimeout. A button press dismisses first, then reports onContinue with the time
 * left or onCancel.
 */
package com.garbenor.waiqing.face;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.garbenor.waiqing.ui.a.dialog.WindowDialog;

public class RandomCheckCancelWindowDialog {

    public interface Listener {
        void onContinue(long remainingTimeMillis);
        void onCancel();
        void onTimeout();
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself each second until the budget runs out: 2500 ms becomes 1500, then 500, then
     * -500, which is clamped to 0, so the timeout fires on the third tick, about 3 s after show.
     */
    private final Runnable mCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            mRemainingTimeMillis -= 1000;
            if (mRemainingTimeMillis <= 0) {
                mRemainingTimeMillis = 0L;
                dismiss();
                if (mListener != null) {
                    mListener.onTimeout();
                }
                return;
            }
            mMainHandler.postDelayed(this, 1000);
        }
    };

    private final Listener mListener;
    private final WindowDialog mDialog;
    private long mRemainingTimeMillis;

    public RandomCheckCancelWindowDialog(Context context, long remainingTimeMillis, Listener listener) {
        mListener = listener;
        // A negative budget is treated as zero, which makes show() time out at once.
        mRemainingTimeMillis = Math.max(0L, remainingTimeMillis);

        WindowDialog.SimpleDialogCreator creator = new WindowDialog.SimpleDialogCreator(context);
        creator.setMessage(context.getString(R.string.face_random_check_cancel_message));
        creator.setYes(context.getString(R.string.face_continue_verify));
        creator.setNo(context.getString(R.string.face_cancel_verify));
        creator.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing before notifying stops the countdown, so the value passed to
                // onContinue is the time left at the click, and any button other than positive
                // counts as cancel.
                dismiss();
                if (mListener == null) {
                    return;
                }
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mListener.onContinue(mRemainingTimeMillis);
                } else {
                    mListener.onCancel();
                }
            }
        });

        mDialog = creator.create();
    }

    public void show() {
        mDialog.show();
        startCountdown();
    }

    public void dismiss() {
        stopCountdown();
        mDialog.dismiss();
    }

    public boolean isShown() {
        return mDialog != null && mDialog.isShown();
    }

    public long getRemainingTimeMillis() {
        return mRemainingTimeMillis;
    }

    private void startCountdown() {
        // Clearing a pending tick first keeps repeated show() calls from running two countdowns at
        // double speed.
        stopCountdown();
        if (mRemainingTimeMillis <= 0) {
            dismiss();
            if (mListener != null) {
                mListener.onTimeout();
            }
            return;
        }
        mMainHandler.postDelayed(mCountdownRunnable, 1000);
    }

    private void stopCountdown() {
        mMainHandler.removeCallbacks(mCountdownRunnable);
    }
}

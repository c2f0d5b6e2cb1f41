/*
 * Wraps the MediaRecordManager as an activity plugin. Start, pause and stop calls go to the
 * manager, while a 300 ms timer reports the manager's recording time to one ValueChangeListener on
 * the UI thread. The manager is opened in onPostCreate. Listeners added through this class are
 * remembered so that onDestroy can remove them from the manager before closing it.
 */
package com.garbenor.web.record;

import android.os.Bundle;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.XApplication;
import com.garbenor.mediarecord.MediaRecordManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RecordHelper extends ActivityPlugin {

    private MediaRecordManager mMediaRecordManager = MediaRecordManager.getInstance(XApplication.getApplication());
    /**
     * Kept only so onDestroy can unregister every listener it added.
     */
    private List<MediaRecordManager.OnRecordListener> mRecordListeners = new LinkedList<MediaRecordManager.OnRecordListener>();

    private Timer countDownTimer;

    private ValueChangeListener valueChangeListener;

    public RecordHelper setProgressListener(ValueChangeListener listener) {
        valueChangeListener = listener;
        return this;
    }

    /**
     * If the manager still reports recording, as after a pause, it resumes. Otherwise any previous
     * session is stopped and a new one started. The time timer restarts in both cases.
     */
    public void startRecord() {
        if (mMediaRecordManager.isRecording()) {
            mMediaRecordManager.resumeRecord();
        } else {
            reset();
            mMediaRecordManager.startRecord();
        }
        startCountDown();
    }

    public void stopRecord() {
        stopCountDown();
        mMediaRecordManager.stopRecord();
    }

    /**
     * Stopping the timer freezes the displayed time at the paused value.
     */
    public void pauseRecord() {
        mMediaRecordManager.pauseRecord();
        stopCountDown();
    }

    public void reset() {
        stopCountDown();
        mMediaRecordManager.stopRecord();
    }

    public boolean isRecording() {
        return mMediaRecordManager.isRecording();
    }

    public String getRecordFilePath() {
        return mMediaRecordManager.getRecordFilePath();
    }

    public RecordHelper addOnRecordListener(MediaRecordManager.OnRecordListener listener) {
        mMediaRecordManager.addOnRecordListener(listener);
        mRecordListeners.add(listener);
        return this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mMediaRecordManager.open();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is cleared so that a tick already posted to the UI thread finds null and
        // skips the update.
        valueChangeListener = null;
        stopCountDown();
        for (MediaRecordManager.OnRecordListener listener : mRecordListeners) {
            mMediaRecordManager.removeOnRecordListener(listener);
        }
        mMediaRecordManager.close();
    }

    /**
     * Replaces any running timer. The first tick comes at 300 ms and then every 300 ms, each
     * posted through mActivity.runOnUiThread.
     */
    private void startCountDown() {
        stopCountDown();
        countDownTimer = new Timer();
        countDownTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if(valueChangeListener != null){
                            valueChangeListener.onRecordTimeUpdate(mMediaRecordManager.getRecordTime());
                        }
                    }
                });
            }
        }, 300, 300);
    }

    private void stopCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Receives the manager's recording time. The activity treats it as milliseconds.
     */
    public interface ValueChangeListener {
        void onRecordTimeUpdate(long time);
    }
}

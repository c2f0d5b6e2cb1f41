/*
 * Records audio through RecordHelper and then lets the user replay, discard or return it, or, when
 * started with a file path extra, only plays that file back. One MediaPlayer serves both modes,
 * and onStoped loads each finished recording into it. The flags isRecording, isPause and
 * isRecorded, together with mp.isPlaying(), drive updateViews, which picks the buttons to show.
 * During playback a Timer ticks every 100 ms to refresh the time, the progress bar and the volume
 * bars. Saving hands the file path back as the activity result with RESULT_OK.
 */
package com.garbenor.web.record;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.ToastManager;
import com.garbenor.mediarecord.MediaRecordManager;
import com.garbenor.waiqing.baseui.TranslucentStatusBarUtils;
import com.garbenor.waiqing.ui.a.voice.VoiceSurfaceView;
import com.garbenor.web.R;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class RecordActivity extends BaseActivity implements View.OnClickListener, RecordHelper.ValueChangeListener,
        MediaRecordManager.OnRecordListener {

    /**
     * A non-empty value puts the screen in play-only mode, which has no recording controls.
     */
    public static final String EXTRA_PLAY_RECORD_FILE_PATH = "extra_play_record_file_path";
    /**
     * Key under which finishRecord returns the recorded file's path.
     */
    public static final String RESULT_FILE_PATH = "result_file_path";

    private TextView time;
    private VoiceSurfaceView leftVoice;
    private VoiceSurfaceView rightVoice;
    private ProgressBar progressBar;
    private TextView btnStartRecord;
    private TextView btnPause;
    private TextView btnStartPlay;
    private TextView btnDoneRecord;
    private TextView btnCancelRecord;
    private TextView btnSaveRecord;
    /**
     * Null whenever playback is not being tracked; the UI-thread tick checks for null, so a tick
     * queued before cancellation does nothing.
     */
    private Timer countDownTimer;

    /**
     * Set before super.onCreate so it already holds its value if the base class calls
     * onInitAttribute there.
     */
    private boolean playRecordOnly;
    /**
     * In record mode this is replaced in onStoped with the helper's recording path, and
     * finishRecord returns it.
     */
    private String filePath;
    /**
     * True from the start click or onStarted until onStoped.
     */
    private boolean isRecording;
    //是否为暂停
    private boolean isPause;
    //是否录制
    private boolean isRecorded;

    private RecordHelper recordHelper;
    private MediaPlayer mp;
    /**
     * Supplies fake volume levels for the bars during playback, since no level is measured then.
     */
    private Random random = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        filePath = getIntent().getStringExtra(EXTRA_PLAY_RECORD_FILE_PATH);
        playRecordOnly = !TextUtils.isEmpty(filePath);
        super.onCreate(savedInstanceState);
        recordHelper = new RecordHelper()
                .setProgressListener(this)
                .addOnRecordListener(this);
        registerPlugin(recordHelper);

        btnStartRecord = (TextView) findViewById(R.id.start_record);
        btnPause = (TextView) findViewById(R.id.pause_record);
        btnStartPlay = (TextView) findViewById(R.id.play_record);
        btnDoneRecord = (TextView) findViewById(R.id.done_record);
        btnCancelRecord = (TextView) findViewById(R.id.cancel_record);
        btnSaveRecord = (TextView) findViewById(R.id.save_record);
        time = (TextView) findViewById(R.id.time);
        leftVoice = (VoiceSurfaceView) findViewById(R.id.video_display_view_left);
        rightVoice = (VoiceSurfaceView) findViewById(R.id.video_display_view_right);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        btnStartRecord.setOnClickListener(this);
        btnPause.setOnClickListener(this);
        btnStartPlay.setOnClickListener(this);
        btnDoneRecord.setOnClickListener(this);
        btnCancelRecord.setOnClickListener(this);
        btnSaveRecord.setOnClickListener(this);

        // A single player is reused, and it is reset before each new data source.
        mp = new MediaPlayer();
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Re-enables the play and pause buttons that were dimmed while preparing; in play-only
            // mode playback starts at once.
            public void onPrepared(final MediaPlayer player) {
                btnPause.setEnabled(true);
                btnPause.setAlpha(1f);
                btnStartPlay.setEnabled(true);
                btnStartPlay.setAlpha(1f);
                if (playRecordOnly) {
                    player.start();
                    updateViews();
                    startCountDown();
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // isPlaying is false by now, so updateViews shows play again, and the progress bar
            // returns to zero.
            public void onCompletion(MediaPlayer player) {
                updateViews();
                stopCountDown(true);
            }
        });
        // The buttons stay dimmed and disabled until onPrepared, so play cannot reach a player
        // that is not prepared yet.
        if (playRecordOnly) {
            try {
                btnPause.setEnabled(false);
                btnPause.setAlpha(0.5f);
                btnStartPlay.setEnabled(false);
                btnStartPlay.setAlpha(0.5f);
                mp.setDataSource(filePath);
                mp.prepareAsync();
                updateViews();
            } catch (IOException e) {
                e.printStackTrace();
                ToastManager.getInstance().show("文件不存在");
            }
        }
    }

    /**
     * Stopping first keeps at most one timer alive. The first tick comes after 100 ms and then
     * every 100 ms, and each tick hops to the UI thread because views may only be touched there.
     */
    private void startCountDown() {
        stopCountDown(true);
        countDownTimer = new Timer();
        countDownTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (countDownTimer == null) {
                            return;
                        }
                        time.setText(formatTime(mp.getCurrentPosition()));
                        progressBar.setMax(mp.getDuration());
                        progressBar.setProgress(mp.getCurrentPosition());
                        // Gives a level from 10 to 29, the same on both sides.
                        int volume = random.nextInt(20) + 10;
                        leftVoice.setCurrentVolume(volume);
                        rightVoice.setCurrentVolume(volume);
                    }
                });
            }
        }, 100, 100);
    }

    /**
     * A pause passes false so the bar stays where playback stopped. Either way the volume bars
     * drop to zero.
     */
    private void stopCountDown(boolean resetProgress) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if(resetProgress){
            progressBar.setProgress(0);
        }
        onDecibelChanged(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCountDown(true);
        mp.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateStatusBar();
    }

    /**
     * On API 23 and above the light-status-bar flag is added so the icons show dark on the white
     * bar.
     */
    protected void updateStatusBar() {
        TranslucentStatusBarUtils.setStatusBarColor(this, Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);//设置状态栏黑色字体
        }
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
        super.onInitAttribute(baseAttribute);
        baseAttribute.mHasTitle = true;
        // Play-only mode gets no title text.
        if (!playRecordOnly) {
            baseAttribute.mTitleTextStringId = R.string.record_title;
        }
        baseAttribute.mActivityLayoutId = R.layout.activity_record_layout;
    }

    /**
     * Hides all six buttons, then shows one set. Examples: recording and paused shows the start
     * button labelled resume plus done; stopped with a kept recording shows cancel, save and play.
     */
    protected void updateViews() {
        btnStartRecord.setVisibility(View.INVISIBLE);
        btnPause.setVisibility(View.INVISIBLE);
        btnStartPlay.setVisibility(View.INVISIBLE);
        btnDoneRecord.setVisibility(View.INVISIBLE);
        btnCancelRecord.setVisibility(View.INVISIBLE);
        btnSaveRecord.setVisibility(View.INVISIBLE);
        if (playRecordOnly) {
            if (mp.isPlaying()) {
                btnPause.setVisibility(View.VISIBLE);
            } else {
                btnStartPlay.setVisibility(View.VISIBLE);
            }
        } else {
            if (mp.isPlaying()) {
                btnCancelRecord.setVisibility(View.VISIBLE);
                btnSaveRecord.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.VISIBLE);
            } else if (isRecording) {
                btnStartRecord.setText(R.string.resume_record);
                if (isPause) {
                    btnStartRecord.setVisibility(View.VISIBLE);
                } else {
                    btnPause.setVisibility(View.VISIBLE);
                }
                btnDoneRecord.setVisibility(View.VISIBLE);
            } else {
                btnStartRecord.setText(R.string.start_record);
                if (isRecorded) {
                    btnCancelRecord.setVisibility(View.VISIBLE);
                    btnSaveRecord.setVisibility(View.VISIBLE);
                    btnStartPlay.setVisibility(View.VISIBLE);
                } else {
                    btnStartRecord.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns false for an empty path, a missing file or a zero-length file.
     */
    private boolean recordFileExists() {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return file.exists() && file.length() > 0;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The flags are set at once so updateViews at the end shows pause and done without waiting
        // for onStarted.
        if (id == R.id.start_record) {
            recordHelper.startRecord();
            isRecording = true;
            isPause = false;
        } else if (id == R.id.pause_record) {
            // The pause button serves playback and recording, so the player is checked first.
            if (mp.isPlaying()) {
                mp.pause();
                stopCountDown(false);
            } else {
                recordHelper.pauseRecord();
                isPause = true;
            }
        } else if (id == R.id.done_record) {
            // updateViews is skipped here because onStoped refreshes the buttons once recording
            // ends.
            recordHelper.stopRecord();
        } else if (id == R.id.play_record) {
            mp.start();
            startCountDown();
        } else if (id == R.id.cancel_record) {
            // Drops back to the start state. filePath is kept, and the reset player has no source
            // until the next onStoped.
            isRecorded = false;
            stopCountDown(true);
            mp.reset();
            time.setText(formatTime(0));
        } else if (id == R.id.save_record) {
            finishRecord();
        }
        if (id != R.id.done_record) {
            updateViews();
        }
    }

    /**
     * Closes the screen only when the file has content; otherwise it shows a toast and stays open.
     */
    private void finishRecord() {
        if (recordFileExists()) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_FILE_PATH, filePath);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            ToastManager.getInstance().show("文件不存在");
        }
    }

    @Override
    public void onRecordTimeUpdate(long time) {
        this.time.setText(formatTime(time));
    }

    /**
     * Whole seconds only, as mm:ss. For example 125000 ms gives 125 s, so 2 min and 5 s, which
     * prints as "02:05". Minutes are never wrapped into hours, so 100 minutes prints as "100:00".
     */
    private String formatTime(long time) {
        StringBuilder builder = new StringBuilder();
        long seconds = time / 1000;
        long min = seconds / 60;
        long sec = seconds % 60;
        if (min < 10) {
            builder.append("0");
        }
        builder.append(min).append(":");
        if (sec < 10) {
            builder.append("0");
        }
        builder.append(sec);
        return builder.toString();
    }

    @Override
    public void onStarted(boolean isStarted) {
        isRecording = true;
        isPause = false;
        updateViews();
    }

    @Override
    public void onStoped(boolean isRemoveCancel) {
        filePath = recordHelper.getRecordFilePath();
        isRecording = false;
        // Setting isPause keeps the volume bars at zero after recording ends.
        isPause = true;
        isRecorded = isRemoveCancel;
        if (!isRemoveCancel) {
            ToastManager.getInstance().show(getString(R.string.record_too_short));
        }
        updateViews();
        onDecibelChanged(0);
        // Play stays disabled until the new file is prepared and onPrepared enables it.
        btnStartPlay.setEnabled(false);
        btnStartPlay.setAlpha(0.5f);
        mp.reset();
        try {
            mp.setDataSource(filePath);
            mp.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInterrupted() {
    }

    @Override
    public void onDecibelChanged(double decibel) {
        // While paused any incoming level shows as zero; the cast drops the fraction, so 42.9
        // shows as 42.
        if (isPause) {
            decibel = 0;
        }
        leftVoice.setCurrentVolume((int) decibel);
        rightVoice.setCurrentVolume((int) decibel);
    }

    @Override
    public void onExceedMaxTime() {
    }
}

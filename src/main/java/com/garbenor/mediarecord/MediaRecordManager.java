package com.garbenor.mediarecord;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's one voice recorder. Screens open it while they may record and close it when done;
 * when the last one closes, a recording still running is stopped. Listeners hear of the recording
 * on the main thread. Each recording goes to a new AMR file in the cache folder "record".
 */
public class MediaRecordManager implements AsyncMediaRecorder.Listener {

	public static interface OnRecordListener {
		public void onStarted(boolean result);

		/**
		 * success is false when the recording was too short or failed; then there is no file.
		 */
		public void onStoped(boolean success);

		public void onExceedMaxTime();

		/**
		 * The recording was stopped from outside (the recorder was closed).
		 */
		public void onInterrupted();

		public void onDecibelChanged(double db);
	}

	private static MediaRecordManager sInstance;

	public static synchronized MediaRecordManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MediaRecordManager(context.getApplicationContext());
		}
		return sInstance;
	}

	private final Context mContext;
	private final AsyncMediaRecorder mRecorder = new AsyncMediaRecorder(this);
	private final List<OnRecordListener> mListeners = new ArrayList<OnRecordListener>();
	private int mOpenCount;

	private MediaRecordManager(Context context) {
		mContext = context;
	}

	public void open() {
		mOpenCount++;
	}

	public void close() {
		if (mOpenCount > 0 && --mOpenCount == 0 && mRecorder.isRecording()) {
			mRecorder.stop();
			for (OnRecordListener l : new ArrayList<OnRecordListener>(mListeners)) {
				l.onInterrupted();
			}
		}
	}

	public void addOnRecordListener(OnRecordListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeOnRecordListener(OnRecordListener listener) {
		mListeners.remove(listener);
	}

	public void startRecord() {
		if (mRecorder.isRecording()) {
			return;
		}
		File dir = mContext.getExternalCacheDir();
		if (dir == null) {
			dir = mContext.getCacheDir();
		}
		mRecorder.start(new File(new File(dir, "record"), System.currentTimeMillis() + ".amr").getAbsolutePath());
	}

	public void stopRecord() {
		if (mRecorder.isRecording()) {
			mRecorder.stop();
		}
	}

	public void pauseRecord() {
		mRecorder.pause();
	}

	public void resumeRecord() {
		mRecorder.resume();
	}

	public boolean isRecording() {
		return mRecorder.isRecording();
	}

	/**
	 * The file of the current or last recording.
	 */
	public String getRecordFilePath() {
		return mRecorder.getFilePath();
	}

	/**
	 * The time recorded, ms.
	 */
	public long getRecordTime() {
		return mRecorder.getRecordTime();
	}

	@Override
	public void onStarted(boolean result) {
		for (OnRecordListener l : new ArrayList<OnRecordListener>(mListeners)) {
			l.onStarted(result);
		}
	}

	@Override
	public void onStoped(boolean success) {
		for (OnRecordListener l : new ArrayList<OnRecordListener>(mListeners)) {
			l.onStoped(success);
		}
	}

	@Override
	public void onExceedMaxTime() {
		for (OnRecordListener l : new ArrayList<OnRecordListener>(mListeners)) {
			l.onExceedMaxTime();
		}
	}

	@Override
	public void onDecibelChanged(double db) {
		for (OnRecordListener l : new ArrayList<OnRecordListener>(mListeners)) {
			l.onDecibelChanged(db);
		}
	}
}

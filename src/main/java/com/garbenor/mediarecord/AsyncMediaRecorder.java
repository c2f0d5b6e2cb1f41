package com.garbenor.mediarecord;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Records the microphone as AMR into a file on a worker thread; the listener hears of it on the
 * main thread. A recording shorter than TIME_RECORD_MIN counts as failed (its file is deleted);
 * one that reaches TIME_RECORD_MAX is stopped after onExceedMaxTime. While recording, the level
 * is reported every 100 ms in dB (20·log10 of the peak amplitude).
 */
public class AsyncMediaRecorder {

	/** The longest recording, ms. */
	public static int TIME_RECORD_MAX = 60 * 1000;

	/** The shortest recording that counts, ms. */
	public static int TIME_RECORD_MIN = 1000;

	public static interface Listener {
		public void onStarted(boolean result);

		public void onStoped(boolean success);

		public void onExceedMaxTime();

		public void onDecibelChanged(double db);
	}

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private HandlerThread mThread;
	private Handler mWorker;

	private final Listener mListener;

	private MediaRecorder mRecorder;
	private String mFilePath;

	/** When the current run began (0 while paused or stopped), and the time recorded before it. */
	private volatile long mRunStart;
	private volatile long mRecordedBefore;
	private volatile boolean mRecording;

	public AsyncMediaRecorder(Listener listener) {
		mListener = listener;
	}

	private synchronized Handler worker() {
		if (mWorker == null) {
			mThread = new HandlerThread("AsyncMediaRecorder");
			mThread.start();
			mWorker = new Handler(mThread.getLooper());
		}
		return mWorker;
	}

	public boolean isRecording() {
		return mRecording;
	}

	public String getFilePath() {
		return mFilePath;
	}

	/**
	 * The time recorded so far, ms, pauses left out.
	 */
	public long getRecordTime() {
		long start = mRunStart;
		return mRecordedBefore + (start > 0 ? System.currentTimeMillis() - start : 0);
	}

	public void start(final String filePath) {
		mRecording = true;
		mFilePath = filePath;
		mRecordedBefore = 0;
		worker().post(new Runnable() {
			@Override
			public void run() {
				boolean ok;
				try {
					java.io.File f = new java.io.File(filePath);
					if (f.getParentFile() != null) {
						f.getParentFile().mkdirs();
					}
					mRecorder = new MediaRecorder();
					mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mRecorder.setOutputFile(filePath);
					mRecorder.prepare();
					mRecorder.start();
					mRunStart = System.currentTimeMillis();
					ok = true;
				} catch (Exception e) {
					e.printStackTrace();
					release();
					mRecording = false;
					ok = false;
				}
				final boolean result = ok;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onStarted(result);
					}
				});
				if (ok) {
					worker().postDelayed(mTick, 100);
				}
			}
		});
	}

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (mRecorder == null || !mRecording) {
				return;
			}
			if (mRunStart > 0) {
				int amp = 0;
				try {
					amp = mRecorder.getMaxAmplitude();
				} catch (Exception e) {
				}
				final double db = amp > 1 ? 20 * Math.log10(amp) : 0;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onDecibelChanged(db);
					}
				});
				if (getRecordTime() >= TIME_RECORD_MAX) {
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							mListener.onExceedMaxTime();
						}
					});
					stop();
					return;
				}
			}
			worker().postDelayed(this, 100);
		}
	};

	public void pause() {
		worker().post(new Runnable() {
			@Override
			public void run() {
				if (mRecorder != null && mRunStart > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					try {
						mRecorder.pause();
						mRecordedBefore += System.currentTimeMillis() - mRunStart;
						mRunStart = 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void resume() {
		worker().post(new Runnable() {
			@Override
			public void run() {
				if (mRecorder != null && mRunStart == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					try {
						mRecorder.resume();
						mRunStart = System.currentTimeMillis();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Stops the recording; onStoped tells whether it lasted at least TIME_RECORD_MIN and was saved.
	 */
	public void stop() {
		worker().post(new Runnable() {
			@Override
			public void run() {
				if (mRecorder == null) {
					return;
				}
				long time = getRecordTime();
				boolean ok = true;
				try {
					mRecorder.stop();
				} catch (Exception e) {
					ok = false;
				}
				release();
				mRunStart = 0;
				mRecordedBefore = time;
				mRecording = false;
				if (time < TIME_RECORD_MIN) {
					ok = false;
				}
				if (!ok && mFilePath != null) {
					new java.io.File(mFilePath).delete();
				}
				final boolean success = ok;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onStoped(success);
					}
				});
			}
		});
	}

	private void release() {
		if (mRecorder != null) {
			try {
				mRecorder.release();
			} catch (Exception e) {
			}
			mRecorder = null;
		}
	}

	/**
	 * Ends the worker thread; a recording still running is stopped first.
	 */
	public synchronized void quit() {
		if (mWorker != null) {
			stop();
			mThread.quitSafely();
			mWorker = null;
			mThread = null;
		}
	}
}

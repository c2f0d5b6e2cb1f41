/*
 * Runs a press-and-hold voice recording flow with an on-screen prompt. startRecordVoice may wait
 * for the tap timeout, checks permission and the registered checks, then starts the shared
 * MediaRecordManager. The manager calls back into this class (onStarted, onDecibelChanged,
 * onStoped, onExceedMaxTime, onInterrupted), which switches a centered popup between a progress
 * bar, a level image and a countdown. endRecordVoice, onPause and onInterrupted all stop through
 * processStopRecord. onCreate must run before recording, and onResume/onPause register and
 * unregister this object as a record listener.
 */
package com.garbenor.web.record;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.core.module.RecordCheckListener;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.im.ui.RecordViewHelper;
import com.garbenor.mediarecord.AsyncMediaRecorder;
import com.garbenor.mediarecord.MediaRecordManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.web.R;

import java.util.Timer;
import java.util.TimerTask;

public class WebRecordHelper implements MediaRecordManager.OnRecordListener {
	
	/**
	 * Builds the 150 dp square popup, opens the manager and creates the main-thread handler;
	 * isCreated reports true once the popup exists, and onDestroy does nothing unless this ran.
	 */
	public void onCreate(Activity activity){
		this.activity = activity;
		View view =  LayoutInflater.from(activity).inflate(R.layout.xlibrary_recordprompt, null);
		mTextViewRecordPrompt = (TextView) view.findViewById(R.id.textView);
		mImageViewRecordPromt = (ImageView) view.findViewById(R.id.imageView);
		mProgressBarRecordPrepare = (ProgressBar) view.findViewById(R.id.progressBar);

		int width = SystemUtils.dipToPixel(activity, 150);
		mPopupWindowRecordPrompt = new PopupWindow(view, width,
				width,false);
		mMediaRecordManager.open();
		mHandler = new Handler(Looper.getMainLooper());
	}
	
	private Activity activity;
	
	private Handler mHandler;
	
	protected ProgressBar mProgressBarRecordPrepare;
	protected ImageView mImageViewRecordPromt;
	protected TextView mTextViewRecordPrompt;
	protected PopupWindow mPopupWindowRecordPrompt;
	
	protected MediaRecordManager mMediaRecordManager;
	
	/**
	 * True only after every check passed and startRecord was called; processStopRecord uses it to
	 * choose between stopping the recorder and just dismissing the popup, and onStoped ignores
	 * results while it is false.
	 */
	protected boolean mRecordSuccess;
	
	protected boolean mIsAddEventListener;
	
	/**
	 * Set when a recording is started and cleared once its stop is handled, so repeated stop paths
	 * act only once.
	 */
	protected boolean mNeedStop;
	/**
	 * While true, level updates are skipped and the next successful stop dismisses the popup
	 * without reporting the file, then resets this flag.
	 */
	protected boolean mCancel;
	
	private int mImageTalkRes1 = R.drawable.case_image_talkstart_1;
	private int mImageTalkRes2 = R.drawable.case_image_talkstart_2;
	private int mImageTalkRes3 = R.drawable.case_image_talkstart_3;
	private int mImageTalkRes4 = R.drawable.case_image_talkstart_4;
	private int mImageTalkRes5 = R.drawable.case_image_talkstart_5;
	
	/**
	 * Seconds before the maximum record time at which the visible countdown starts.
	 */
	private int mRecordCountDownSecond = 10;
	
	private Runnable mRunnableDelayDismissRecordPrompt = new Runnable() {
		
		@Override
		public void run() {
			mPopupWindowRecordPrompt.dismiss();
		}
	};
	private Timer countDownTimer;
	
	private RecordVoiceAdditional mRecordAdditionalListener;
	private RecordViewHelper.OnRecordListener mOnRecordListener;
	
	/**
	 * When true, a press only starts recording after the tap timeout, so a quick tap ended by
	 * endRecordVoice cancels the pending start.
	 */
	private boolean mDelayHandleDown;
	private Runnable mTapCheck;
	
	public WebRecordHelper setDelayHandleDown(boolean delayHandleDown){
		mDelayHandleDown = delayHandleDown;
		return this;
	}
	
	public void setRecordCountDownSecond(int countDownSecond){
		mRecordCountDownSecond = countDownSecond;
	}
	public WebRecordHelper setRecordAdditionalListener(RecordVoiceAdditional listener){
		mRecordAdditionalListener = listener;
		return this;
	}
	public WebRecordHelper setImageTalkResIds(int resId1,int resId2,int resId3,int resId4,int resId5){
		mImageTalkRes1 = resId1;
		mImageTalkRes2 = resId2;
		mImageTalkRes3 = resId3;
		mImageTalkRes4 = resId4;
		mImageTalkRes5 = resId5;
		return this;
	}
	
	public void onDestroy() {
		if(mHandler != null){
			mMediaRecordManager.close();
			mHandler.removeCallbacks(mRunnableDelayDismissRecordPrompt);
			mHandler.removeCallbacks(mRunnableCountDown);
			if(mTapCheck != null){
				mHandler.removeCallbacks(mTapCheck);
			}
			stopCountDownTimer();
			mOnRecordListener = null;
		}
	}

	public void onPause() {
		if(isCreated()){
			if(mTapCheck != null){
				mHandler.removeCallbacks(mTapCheck);
			}
			processStopRecord();
			mPopupWindowRecordPrompt.dismiss();
		}
		// Paired with onResume through mIsAddEventListener, so this object is registered with the
		// manager at most once.
		if(mIsAddEventListener){
			mMediaRecordManager.removeOnRecordListener(this);
			mIsAddEventListener = false;
		}
	}

	public void onResume() {
		if(!mIsAddEventListener){
			mMediaRecordManager.addOnRecordListener(this);
			mIsAddEventListener = true;
		}
	}
	
	public boolean isCreated(){
		return mPopupWindowRecordPrompt != null;
	}
	
	public void setOnRecordListener(RecordViewHelper.OnRecordListener listener){
		mOnRecordListener = listener;
	}
	
	public WebRecordHelper(){
		mMediaRecordManager = MediaRecordManager.getInstance(XApplication.getApplication());
	}

	@Override
	public void onStarted(boolean result) {
		// Recorder is running: hide the progress bar, show the lowest level image and notify the
		// listener.
		if(result){
			mTextViewRecordPrompt.setText("");	
			setRecordPromptDisplayChild(1);
			if (!mPopupWindowRecordPrompt.isShowing()) {
				showPopupWindow();
			}
			updateRecordWave(0);
			if(mOnRecordListener != null){
				mOnRecordListener.onRecordStarted();
			}
			// start the countdown when only the last seconds of the maximum record time are left
			mHandler.postDelayed(mRunnableCountDown, AsyncMediaRecorder.TIME_RECORD_MAX - mRecordCountDownSecond * 1000);
		}else{
			onRecordBtnStatusChanged(false);
			
			mRecordSuccess = false;
			if(mOnRecordListener != null){
				mOnRecordListener.onRecordFailed();
			}
		}
	}
	
	protected void updateRecordWave(double db){
		// Maps the decibel value onto five images; for example 27 is below 28 but at least 26, so
		// the third image is shown, while anything under 24, including the 0 from onStarted, shows
		// the first.
		if(db >= 30){
			mImageViewRecordPromt.setImageResource(mImageTalkRes5);
		}else if(db >= 28){
			mImageViewRecordPromt.setImageResource(mImageTalkRes4);
		}else if(db >= 26){
			mImageViewRecordPromt.setImageResource(mImageTalkRes3);
		}else if(db >= 24){
			mImageViewRecordPromt.setImageResource(mImageTalkRes2);
		}else{
			mImageViewRecordPromt.setImageResource(mImageTalkRes1);
		}
	}
	protected void updateCountDown(int countDown){
		// A negative value clears the text instead of showing a number.
		mTextViewRecordPrompt.setText(countDown >= 0 ? String.valueOf(countDown) : "");
	}

	@Override
	public void onStoped(boolean success) {
		mNeedStop = false;
		// Results are reported only for a recording this helper started; a failed stop is treated
		// as a too-short recording.
		if(mRecordSuccess){
			if(success){
				mPopupWindowRecordPrompt.dismiss();
				if(mCancel){
					mCancel = false;
				}else{
					if(mOnRecordListener != null){
						mOnRecordListener.onRecordEnded(mMediaRecordManager.getRecordFilePath());
					}
				}
			}else{
				onTalkShort();
			}
		}
	}
	
	protected void onTalkShort(){
		mImageViewRecordPromt.setImageResource(R.drawable.image_talkshort);
		// The short-talk image stays visible for 500 ms before the popup is dismissed.
		mHandler.postDelayed(mRunnableDelayDismissRecordPrompt, 500);
		if(mRecordAdditionalListener != null){
			mRecordAdditionalListener.onTalkShort();
		}
	}

	@Override
	public void onExceedMaxTime() {
		mImageViewRecordPromt.setImageResource(R.drawable.image_talklong);
		mHandler.postDelayed(mRunnableDelayDismissRecordPrompt, 500);
		// Clearing mNeedStop here makes a later endRecordVoice or onPause skip its stop.
		mNeedStop = false;
		onRecordBtnStatusChanged(false);
		if(mRecordAdditionalListener != null){
			mRecordAdditionalListener.onExceedMaxTime();
		}
	}

	@Override
	public void onInterrupted() {
		processStopRecord();
	}

	@Override
	public void onDecibelChanged(double db) {
		if(!mCancel){
			updateRecordWave(db);
		}
	}
	
	public void startRecordVoice() {
		// Ignored while the popup is showing, so a second press cannot start another recording.
		if(!mPopupWindowRecordPrompt.isShowing()){
			if(mDelayHandleDown){
				// One runnable is reused so endRecordVoice, onPause and onDestroy can cancel it
				// with removeCallbacks.
				if(mTapCheck == null){
					mTapCheck = new Runnable() {
						@Override
						public void run() {
							handleActionDown();
						}
					};
				}	
				mHandler.postDelayed(mTapCheck, ViewConfiguration.getTapTimeout());
			}else{
				handleActionDown();
			}
		}		
	}

	public void endRecordVoice() {
		if(mTapCheck != null){
			mHandler.removeCallbacks(mTapCheck);
		}
		processStopRecord();
	}
	
	protected void internalHandleActionDown(){
		// Any registered check that returns false aborts before the popup appears; without an
		// OnRecordListener no recording starts either.
		for(RecordCheckListener listener : XApplication.getManagers(RecordCheckListener.class)){
			if(!listener.onRecordCheck()){
				mRecordSuccess = false;
				return;
			}
		}
		if(mOnRecordListener != null){
			if(mOnRecordListener.onRecordCheck() && XApplication.checkExternalStorageAvailable()){
				// The progress bar stays up until onStarted reports that the recorder actually
				// began.
				setRecordPromptDisplayChild(0);
				showPopupWindow();
				
				mMediaRecordManager.startRecord();
				mNeedStop = true;
				mRecordSuccess = true;
				onRecordBtnStatusChanged(true);
			}else{
				mRecordSuccess = false;
			}
		}else{
			mRecordSuccess = false;
		}
	}
	
	protected void handleActionDown(){
		// Permission is checked only for a BaseActivity; if it is not granted, nothing starts and
		// the flags stay as they were.
		if(activity instanceof BaseActivity){
			BaseActivity baseActivity = (BaseActivity) activity;
			if(PermissionManager.getInstance().checkRecordAudio(baseActivity)){
				internalHandleActionDown();
			}
		}else{
			internalHandleActionDown();
		}
	}
	
	/**
	 * Empty hook for subclasses, called with true when recording starts and false when it stops or
	 * fails.
	 */
	protected void onRecordBtnStatusChanged(boolean recording){
		
	}
	
	/**
	 * Index 0 shows the progress bar; any other index shows the level image.
	 */
	protected void setRecordPromptDisplayChild(int index) {
		if (index == 0) {
			mProgressBarRecordPrepare.setVisibility(View.VISIBLE);
			mImageViewRecordPromt.setVisibility(View.GONE);
		} else {
			mProgressBarRecordPrepare.setVisibility(View.GONE);
			mImageViewRecordPromt.setVisibility(View.VISIBLE);
		}
	}
	
	protected void showPopupWindow(){
		// Clears the previous image so a short or long-talk image from an earlier recording does
		// not appear.
		mImageViewRecordPromt.setImageBitmap(null);
		mPopupWindowRecordPrompt.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0,
				0);
	}
	
	protected void processStopRecord(){
		// If the recorder was started, stopRecord is called and the popup is later dismissed by
		// onStoped or onTalkShort; otherwise it is dismissed at once. A pending or running
		// countdown is cancelled in both cases.
		if(mNeedStop){
			setRecordPromptDisplayChild(1);
			if(mRecordSuccess){
				mMediaRecordManager.stopRecord();
			}else{
				mPopupWindowRecordPrompt.dismiss();
			}
			mNeedStop = false;
			onRecordBtnStatusChanged(false);
			mHandler.removeCallbacks(mRunnableCountDown);
			stopCountDownTimer();
		}
	}
	
	private Runnable mRunnableCountDown = new Runnable() {
		
		@Override
		public void run() {
			startCountDownTimer();
		}
	};
	
	protected void startCountDownTimer() {
		// Cancels any earlier timer so only one countdown runs.
		stopCountDownTimer();
		// The timer ticks on its own thread every 1000 ms starting at once, and each tick posts to
		// the main thread, which is the only place countDown changes; with 10 it shows 10 down to
		// 0 and cancels itself on the tick where the value is -1.
		countDownTimer = new Timer();
		countDownTimer.schedule(new TimerTask() {
			
			int countDown = mRecordCountDownSecond;
			
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (countDown < 0) {
							stopCountDownTimer();
						} else {
							updateCountDown(countDown);
						}
						countDown--;
					}
				});
			}
		}, 0, 1000);
	}
	
	/**
	 * Safe to call repeatedly; after cancel the field is nulled so a new timer can be started.
	 */
	protected void stopCountDownTimer() {
		if(countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}
	
}

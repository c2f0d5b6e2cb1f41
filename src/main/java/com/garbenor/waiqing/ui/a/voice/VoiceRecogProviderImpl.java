/*
 * Shows a full-screen voice-input overlay on the host activity and writes speech recognition
 * results into one form item. requestVoiceRecog checks the record-audio permission.
 * performVoiceRecog then stores the item id, listener and text builder in fields, inflates the
 * overlay once and asks the shared VoiceRecogManager to start; after that the callback methods
 * here drive everything. When recognition starts, the bottom panel slides up and the target item
 * is scrolled into view. Volume callbacks drive the waveform, and results are merged into the
 * item's DataContext. Errors, end of speech, pause, destroy and back press lead to stopRecog,
 * which slides the panel down and hides the overlay.
 */
package com.garbenor.waiqing.ui.a.voice;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUtility;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.FileLogger;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.SimpleAnimatorListener;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class VoiceRecogProviderImpl extends ActivityPlugin<BaseActivity> implements VoiceRecogProvider,VoiceRecogManager.VoiceRecogSDKListener,BaseActivity.BackKeyPriorityProvider{
	
	private FileLogger mLogger = FileLogger.getInstance("voice");
	
	private OnVoiceRecogResultListener mOnVoiceRecogResultListener;
	private VoiceRecogListener mVoiceRecogListener;
	private VoiceRecogTextBuilder mVoiceRecogTextBuilder;
	private View mRecogView;
	private TextView mTextViewStatus;
	private VoiceSurfaceView mVoiceSurfaceView;
	
	/**
	 * Elapsed-realtime time when the current session started; zero means the status text has
	 * already switched from the prompt, or must not switch.
	 */
	private long mStartTime;
	
	/**
	 * Id of the form item that results are written into; each request overwrites it, so results go
	 * to the most recent item.
	 */
	private String mItemId;
	
	static{
		// The speech SDK is set up once, when the class loads, with an app id read from the
		// application's manifest meta-data; this happens before any instance can request
		// recognition.
		SpeechUtility.createUtility(XApplication.getApplication(), "appid="+SystemUtils.getMetaValue(XApplication.getApplication(), "IFLYTEK_APPKEY"));
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels this provider's recognition session when the activity is destroyed.
		VoiceRecogManager.getInstance().cancel(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopRecog();
	}

	@Override
	public boolean priorHandleBackPressed() {
		// Back is consumed only while the overlay is showing: it stops recognition and returns
		// true; otherwise false lets normal back handling run.
		if(mRecogView != null && mRecogView.getVisibility() == View.VISIBLE){
			stopRecog();
			return true;
		}
		return false;
	}

	public VoiceRecogProviderImpl setOnVoiceRecogResultListener(
			OnVoiceRecogResultListener onVoiceRecogResultListener) {
		mOnVoiceRecogResultListener = onVoiceRecogResultListener;
		return this;
	}

	@Override
	public void requestVoiceRecog(final String id,final VoiceRecogListener listener,final VoiceRecogTextBuilder builder) {
		// When checkRecordAudio returns true, recognition starts at once; otherwise it starts only
		// from the permission callback, once the result is ok.
		if(PermissionManager.getInstance().checkRecordAudio(mActivity, new PermissionManager.SimpleRequestPermissionsListener(){

			@Override
			protected void onRequestPermissionsResultOk(BaseActivity activity, String permission) {
				performVoiceRecog(id, listener, builder);
			}
		})){
			performVoiceRecog(id, listener, builder);
		}
	}
	
	public void performVoiceRecog(final String itemId,final VoiceRecogListener listener,final VoiceRecogTextBuilder builder){
		mVoiceRecogListener = listener;
		mVoiceRecogTextBuilder = builder;
		mItemId = itemId;
		// The overlay is inflated and added to the content view only on the first request and
		// reused afterwards; it stays hidden until the manager reports a start.
		if(mRecogView == null){
			View view = SystemUtils.inflate(mActivity, R.layout.fields_voice_recog);
			// Tapping anywhere on the overlay, or on the finish button, ends recognition.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					stopRecog();
				}
			});
			mTextViewStatus = (TextView) view.findViewById(R.id.tvStatus);
			view.findViewById(R.id.tvFinish).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					stopRecog();
				}
			});
			mVoiceSurfaceView = (VoiceSurfaceView) view.findViewById(R.id.voiceSurfaceView);
			mRecogView = view;
			mActivity.addContentView(mRecogView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
			mRecogView.setVisibility(View.GONE);
		}
		WUtils.hideInputSoft(mActivity);
		mLogger.log("requestRecog");
		VoiceRecogManager.getInstance().requestRecog(this);
	}
	
	@Override
	public void onBeginOfSpeech() {
	}

	@Override
	public void onVoiceRecogStart() {
		mLogger.log("onVoiceRecogStart");
		if(mVoiceRecogListener != null){
			mVoiceRecogListener.onVoiceRecogStarted(mItemId);
		}
		// On a FillActivity the bottom blank area grows by 180dp under the "voice_recog" key,
		// which is the panel's slide distance, so the last items can scroll above the panel;
		// onVoiceRecogStop restores it.
		if(mActivity instanceof FillActivity && 
				((FillActivity)mActivity).getBottomBlankAdapter() != null){
			((FillActivity)mActivity).getBottomBlankAdapter().setHeight("voice_recog", WUtils.dipToPixel(180));
		}
		mRecogView.setVisibility(View.VISIBLE);
		// The panel slides from 180dp below its place up to 0 over 200 ms, and smoothToVisible
		// measures only after the slide ends, when the panel is in its final position.
		ObjectAnimator animator = ObjectAnimator.ofFloat(mRecogView.findViewById(R.id.viewBottom), "translationY",WUtils.dipToPixel(180),0).setDuration(200);
		animator.addListener(new SimpleAnimatorListener(){

			@Override
			public void onAnimationEnd(Animator animation) {
				smoothToVisible();
			}
		});
		animator.start();
		// Drops any delayed stop left from an earlier network error, so it cannot close this new
		// session.
		mActivity.removeCallbacks(mNetWorkErrorStopRunnable);
		// Lets onVolumeChanged switch the prompt to the recognising text once sound arrives more
		// than 2 s later.
		mStartTime = SystemClock.elapsedRealtime();
		mTextViewStatus.setText(R.string.voice_please_speek);
	}

	@Override
	public void onVoiceRecogStartFail(VoiceRecogManager.StartFailReason reason) {
		mLogger.log("onVoiceRecogStartFail :%s",reason.toString());
		// InitFail and NetWork each show their own toast; every other reason shows the generic
		// start-fail message.
		if(reason == VoiceRecogManager.StartFailReason.InitFail){
			ToastManager.getInstance(mActivity).show(R.string.voice_init_fail);
		}else if(reason == VoiceRecogManager.StartFailReason.NetWork){
			ToastManager.getInstance(mActivity).show(R.string.voice_network_press_tip);
		}else{
			ToastManager.getInstance(mActivity).show(R.string.voice_start_fail);
		}
	}

	@Override
	public void onVoiceRecogStop() {
		mLogger.log("onVoiceRecogStop");
		if(mVoiceRecogListener != null){
			mVoiceRecogListener.onVoiceRecogStoped(mItemId);
		}
		
		// Undoes the extra blank height added in onVoiceRecogStart.
		if(mActivity instanceof FillActivity && 
				((FillActivity)mActivity).getBottomBlankAdapter() != null){
			((FillActivity)mActivity).getBottomBlankAdapter().restoreHeight("voice_recog");
		}
	}

	/**
	 * Posted 5 s after a network error so the overlay closes by itself; onVoiceRecogStart and
	 * stopRecog remove it.
	 */
	private Runnable mNetWorkErrorStopRunnable = new Runnable() {
		
		@Override
		public void run() {
			stopRecog();
		}
	};
	@Override
	public void onVolumeChanged(int volume, byte[] data) {
		// Zero volume is ignored, so the bars keep their last level until stopRecog resets them.
		if(mVoiceSurfaceView != null && volume > 0){
			mVoiceSurfaceView.setCurrentVolume(volume);
		}
		// The text switches at most once per session: with mStartTime 10000 and a call at 12500
		// with volume 3, 2500 > 2000, so the text changes and mStartTime becomes 0, which blocks
		// later switches.
		if(volume > 0 && mStartTime > 0
				&& (SystemClock.elapsedRealtime() - mStartTime) > 2000){
			mStartTime = 0;
			mTextViewStatus.setText(R.string.voice_recoging);
		}
	}

	@Override
	public void onResult(RecognizerResult result, boolean isLast) {
		// Every partial or final result is parsed and written into the item at once; the text
		// builder decides how it joins the text already there.
		String text = VoiceRecogManager.getInstance().parseIatResult(result.getResultString());
		if(mActivity instanceof FillActivity){
			((FillActivity)mActivity).setDataContextUpdateUI(mItemId, buildDataContext(mItemId, text));
		}
		if(mOnVoiceRecogResultListener != null){
			mOnVoiceRecogResultListener.onVoiceRecogResult(result, isLast);
		}
	}

	@Override
	public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		System.out.println("eventType:"+eventType+" arg1:"+arg1+" arg2:"+arg2+" arg2:"+obj);
		mLogger.log("eventType:"+eventType+" arg1:"+arg1+" arg2:"+arg2+" arg2:"+obj);
	}

	@Override
	public void onError(SpeechError error) {
		int code = error.getErrorCode();
		if(code == 20006){//音频录制权限被禁
			// The dialog is wrapped so that a failure to show it still reaches stopRecog.
			try {
				mActivity.showYesNoDialog(R.string.experience_tip_ok, 0, R.string.toast_audio_record_permission_forbid, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			stopRecog();
		}else{
			// With the network up, only code 12405 counts as a network error, and other codes just
			// reset the prompt; with no network, every error other than 20006 counts as a network
			// error.
			if(SystemUtils.isNetworkAvailable(mActivity)){
				if(code == 12405){
					networkError();
				}else{
					mTextViewStatus.setText(R.string.voice_please_speek);
				}
			}else{
				networkError();
			}
		}
		XApplication.getLogger().info("Voice Recog Error:"+error.getErrorCode() + " desc:"+error.getErrorDescription());
		mLogger.log("Voice Recog Error:"+error.getErrorCode() + " desc:"+error.getErrorDescription());
	}
	
	/**
	 * Clearing mStartTime keeps later volume callbacks from replacing the network-error text; the
	 * overlay then closes 5 s later unless something cancels the stop.
	 */
	protected void networkError(){
		mStartTime = 0;
		mTextViewStatus.setText(R.string.voice_network_error);
		ToastManager.getInstance(mActivity).show(R.string.voice_network_error);
		mActivity.postDelayed(mNetWorkErrorStopRunnable, 5000);
	}

	@Override
	public void onEndOfSpeech() {
		mLogger.log("Voice Recog Stop");
		XApplication.getLogger().info("Voice Recog Stop");
		// End of speech always stops recognition; the toast only adds a hint when the network is
		// down.
		if(!SystemUtils.isNetworkAvailable(mActivity)){
			ToastManager.getInstance(mActivity).show(R.string.voice_network_error);
		}
		stopRecog();
	}
	
	/**
	 * Scrolls the list to the item being filled, but only when the raised panel would cover it.
	 */
	private void smoothToVisible(){
		String id = mItemId;
		if(mActivity instanceof FillActivity){
			FillActivity fillActivity = (FillActivity)mActivity;
			InfoItemAdapter infoitem = fillActivity.findInfoItemAdapter(id);
			if(infoitem != null){
				View view = infoitem.findView(id);
				if(view != null){
					int position = fillActivity.getPositionInListView(id);
					if(position >= 0){
						Rect rect1 = new Rect();
						fillActivity.getRefreshView().getGlobalVisibleRect(rect1);
						Rect rect2 = new Rect();
						view.getGlobalVisibleRect(rect2);
						Rect rect3 = new Rect();
						fillActivity.findViewById(android.R.id.content).getGlobalVisibleRect(rect3);
						// rect1 is the list, rect2 the item, rect3 the content area; the panel
						// covers 180dp minus the space below the list. For example, with 180dp =
						// 540px and 100px below the list, an item 300px above the list bottom
						// gives 300 < 440, so the list scrolls.
						if(rect1.bottom - rect2.bottom
								< WUtils.dipToPixel(180) - (rect3.bottom - rect1.bottom)){
							fillActivity.getPullToRefreshPlugin().smoothSetSelection(position);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Without a builder, one is created with -1 and kept. With no DataContext, the text fills both
	 * fields; otherwise the existing object is changed in place, and the new text is joined to a
	 * non-null showString through the builder. The cast relies on onResult checking for
	 * FillActivity first.
	 */
	private DataContext buildDataContext(String itemId,String showText){
		if(mVoiceRecogTextBuilder == null){
			mVoiceRecogTextBuilder = new VoiceRecogSimpleTextBuilder(-1);
		}
		DataContext dataContext = ((FillActivity)mActivity).getDataContext(itemId);
		if(dataContext == null){
			dataContext = new DataContext(showText, showText);
		}else{
			String origin = dataContext.showString;
			if(origin != null){
				showText = mVoiceRecogTextBuilder.onBuildText(origin, showText);
			}
			dataContext.showString = showText;
			dataContext.id = showText;
		}
		return dataContext;
	}
	
	private void stopRecog(){
		// Cancelling the delayed stop first keeps it from firing again after this explicit stop.
		mActivity.removeCallbacks(mNetWorkErrorStopRunnable);
		VoiceRecogManager.getInstance().stopRecog();
		// Only a visible overlay is animated: the panel slides 180dp down over 200 ms, and at the
		// end the waveform is zeroed and the overlay hidden; calls made while it is hidden only
		// stop the manager.
		if(mRecogView != null && mRecogView.getVisibility() == View.VISIBLE){
			ObjectAnimator animator = ObjectAnimator.ofFloat(mRecogView.findViewById(R.id.viewBottom), 
					"translationY", 0,WUtils.dipToPixel(180));
			animator.addListener(new SimpleAnimatorListener(){
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if(mVoiceSurfaceView != null){
						mVoiceSurfaceView.setCurrentVolume(0);
					}
					mRecogView.setVisibility(View.GONE);
				}
			});
			animator.setDuration(200).start();
			
		}
	}
}

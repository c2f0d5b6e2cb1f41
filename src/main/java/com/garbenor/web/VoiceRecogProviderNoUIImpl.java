/*
 * Activity plugin that runs speech recognition without its own UI by acting as the SDK listener
 * for the VoiceRecogManager singleton. requestVoiceRecog records the requesting item id and
 * listener, hides the soft keyboard and asks the manager to start. Start and stop events are
 * forwarded to that listener with the stored item id, and recognizer results go to the separately
 * set result listener. Recognition stops on activity pause, on end of speech and on a permission
 * error. After a network error it stops on a delay instead, and the manager call is cancelled when
 * the activity is destroyed. Audio recording permission is checked as soon as the plugin attaches.
 */
package com.garbenor.web;

import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.a.voice.VoiceRecogListener;
import com.garbenor.waiqing.ui.a.voice.VoiceRecogManager;
import com.garbenor.waiqing.ui.a.voice.VoiceRecogProvider;
import com.garbenor.waiqing.ui.a.voice.VoiceRecogTextBuilder;
import com.garbenor.waiqing.utils.WUtils;

public class VoiceRecogProviderNoUIImpl extends ActivityPlugin<BaseActivity> implements VoiceRecogProvider, VoiceRecogManager.VoiceRecogSDKListener, BaseActivity.BackKeyPriorityProvider {

    /**
     * Holds only the latest requester, so start and stop callbacks always report the most recent
     * item id.
     */
    private VoiceRecogListener mVoiceRecogListener;
    private String mItemId;

    private OnVoiceRecogResultListener mOnVoiceRecogResultListener;
    /**
     * Posted after a network error. stopRecog and every new request remove it, so a pending
     * delayed stop cannot end a later session.
     */
    private Runnable mNetWorkErrorStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopRecog();
        }
    };

    @Override
    protected void onAttachActivity(BaseActivity baseActivity) {
        super.onAttachActivity(baseActivity);
        PermissionManager.getInstance().checkRecordAudio(baseActivity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels this plugin's request with the manager rather than only stopping it, since the
        // activity is going away.
        VoiceRecogManager.getInstance().cancel(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRecog();
    }

    public VoiceRecogProviderNoUIImpl setOnVoiceRecogResultListener(OnVoiceRecogResultListener onVoiceRecogResultListener) {
        mOnVoiceRecogResultListener = onVoiceRecogResultListener;
        return this;
    }

    @Override
    public void requestVoiceRecog(String itemId, VoiceRecogListener voiceRecogListener, VoiceRecogTextBuilder voiceRecogTextBuilder) {
        mVoiceRecogListener = voiceRecogListener;
        mItemId = itemId;
        // Clears any delayed stop left from an earlier network error before the new session
        // starts.
        mActivity.removeCallbacks(mNetWorkErrorStopRunnable);
        WUtils.hideInputSoft(mActivity);
        VoiceRecogManager.getInstance().requestRecog(this);
    }

    @Override
    public void onBeginOfSpeech() {
    }

    @Override
    public void onVoiceRecogStart() {
        if (mVoiceRecogListener != null) {
            mVoiceRecogListener.onVoiceRecogStarted(mItemId);
        }
    }

    @Override
    public void onVoiceRecogStartFail(VoiceRecogManager.StartFailReason startFailReason) {
        // Maps the failure reason to a toast: init failure, network, or a generic message for any
        // other reason.
        if (startFailReason == VoiceRecogManager.StartFailReason.InitFail) {
            ToastManager.getInstance(mActivity).show(R.string.voice_init_fail);
        } else if (startFailReason == VoiceRecogManager.StartFailReason.NetWork) {
            ToastManager.getInstance(mActivity).show(R.string.voice_network_press_tip);
        }else{
            ToastManager.getInstance(mActivity).show(R.string.voice_start_fail);
        }
    }

    @Override
    public void onVoiceRecogStop() {
        if (mVoiceRecogListener != null) {
            mVoiceRecogListener.onVoiceRecogStoped(mItemId);
        }
    }

    @Override
    public void onVolumeChanged(int volume, byte[] data) {
        Log.e("--------->",volume+"-"+data.length);
    }

    @Override
    public void onResult(RecognizerResult recognizerResult, boolean isLast) {
        // Results arriving with no listener set are dropped; isLast is passed through unchanged.
        if (mOnVoiceRecogResultListener != null) {
            mOnVoiceRecogResultListener.onVoiceRecogResult(recognizerResult, isLast);
        }
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
        System.out.println("eventType:" + eventType + " arg1:" + arg1 + " arg2:" + arg2 + " arg2:" + bundle);
    }

    @Override
    public void onError(SpeechError speechError) {
        // 20006: audio record permission denied
        if (speechError.getErrorCode() == 20006) {
            // The dialog is wrapped so that a failure to show it still lets stopRecog run.
            try {
                mActivity.showYesNoDialog(R.string.experience_tip_ok, 0, R.string.toast_audio_record_permission_forbid, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            stopRecog();
        } else if (!SystemUtils.isNetworkAvailable(mActivity)) {
            ToastManager.getInstance(mActivity).show(R.string.voice_network_error);
            // The stop is deferred by 5*1000 time units of postDelayed rather than run at once;
            // stopRecog or a new request removes it if either happens first.
            mActivity.postDelayed(mNetWorkErrorStopRunnable, 5*1000);
        }
        XApplication.getLogger().info("Voice Recog Error:" + speechError.getErrorCode() + " desc:" + speechError.getErrorDescription());
    }

    @Override
    public void onEndOfSpeech() {
        XApplication.getLogger().info("Voice Recog Stop");
        // The network toast is informational only, and the stop below runs either way.
        if (!SystemUtils.isNetworkAvailable(mActivity)) {
            ToastManager.getInstance(mActivity).show(R.string.voice_network_error);
        }
        stopRecog();
    }

    private void stopRecog() {
        // Removes the pending delayed stop first so the runnable cannot call the manager a second
        // time.
        mActivity.removeCallbacks(mNetWorkErrorStopRunnable);
        VoiceRecogManager.getInstance().stopRecog();
    }

    @Override
    public boolean priorHandleBackPressed() {
        return false;
    }

    /**
     * Receives every recognizer result in arrival order, with the last flag marking the final one.
     */
    public interface OnVoiceRecogResultListener {
        void onVoiceRecogResult(RecognizerResult recognizerResult, boolean last);
    }
}

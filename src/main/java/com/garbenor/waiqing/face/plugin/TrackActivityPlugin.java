/*
 * Gates trips behind a face check, in the same way as the photo plugin but keyed on the
 * driving_is_use setting and the "track_status_pass" preference. The constructor registers caching
 * for the two face-recognition endpoints and the track config event code, listens for that event,
 * and installs TrackFaceConfigRunner to run it. The runner returns the driving flag and the judge
 * status, fetched from the server or read from activity tags. onEventRunEnd hands successful
 * results to handleEvent, which picks a prompt, a verification launch or an immediate pass.
 * Dialogs are built on whichever activity is current when the result arrives, while screens are
 * launched from the constructing activity.
 */
package com.garbenor.waiqing.face.plugin;

import android.app.Activity;
import android.content.DialogInterface;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.LoginFinishPlugin;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.face.FaceCameraActivity;
import com.garbenor.waiqing.face.FaceEventCode;
import com.garbenor.waiqing.face.FaceLibraryDetailActivity;
import com.garbenor.waiqing.face.FaceXDialog;
import com.garbenor.waiqing.http.HttpCacheManager;

import org.json.JSONObject;

/**
 * Acts both as the destroy hook for the main screen and as the listener for the track config
 * event. onDestroy removes only the listener added in the constructor.
 */
public class TrackActivityPlugin implements MainActivity.onDestroyPlugin, EventManager.OnEventListener {

    /**
     * Launches the face screens and holds the id tags that the runner reads and writes; dialogs
     * are shown on the current activity instead.
     */
    private final BaseActivity baseActivity;

    /**
     * Null until the first prompt. Each prompt dismisses the previous dialog if it is showing and
     * replaces it with a new one built on the current activity, which is why every use checks for
     * null.
     */
    private FaceXDialog dialog;
    /**
     * Starts true so the first run fetches. The runner clears it, and only the enrolment-finished
     * listener sets it again.
     */
    private boolean needUpdateData = true;

    public TrackActivityPlugin(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
        HttpCacheManager.getInstance().registerCacheHttpEventCode("/facerecognition/setting/index", HttpCacheManager.CacheType.ReturnCacheWhenNoNetwork);
        HttpCacheManager.getInstance().registerCacheHttpEventCode("/facerecognition/face/judge", HttpCacheManager.CacheType.ReturnCacheWhenNoNetwork);
        HttpCacheManager.getInstance().registerCacheHttpEventCode(LoginFinishPlugin.getTrackFaceConfigEventCode(), HttpCacheManager.CacheType.ReturnCacheWhenNoNetwork);
        // The listener and the runner share one event code, so a pushed track config event runs
        // TrackFaceConfigRunner and its result arrives in onEventRunEnd.
        AndroidEventManager.getInstance().addEventListener(LoginFinishPlugin.getTrackFaceConfigEventCode(), this);
        AndroidEventManager.getInstance().registerEventRunner(LoginFinishPlugin.getTrackFaceConfigEventCode(), new TrackFaceConfigRunner());
    }

    @Override
    public void onDestroy() {
        AndroidEventManager.getInstance().removeEventListener(LoginFinishPlugin.getTrackFaceConfigEventCode(), this);
    }

    @Override
    public void onEventRunEnd(Event event) {
        // The progress dialog is dismissed on the activity that is current at run time, which
        // matches doPostEvent, where it is shown on the current activity. This happens before the
        // code or success is checked.
        WQApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                BaseActivity baseActivity = (BaseActivity) ActivityLaunchManager.getInstance().getCurrentActivity();
                baseActivity.dismissXProgressDialog();
            }
        });
        if (event.isEventCode(LoginFinishPlugin.getTrackFaceConfigEventCode()) && event.isSuccess()) {
            handleEvent(event);
        }
    }

    /**
     * Reads index 0 as the driving flag and index 1 as the judge status, the order in which the
     * runner adds them. The activity is looked up at call time so that the dialogs appear on the
     * screen in front.
     */
    public void handleEvent(Event event) {
        final Activity activity = ActivityLaunchManager.getInstance().getCurrentActivity();
        boolean drivingIsUse = (boolean) event.getReturnParamAtIndex(0);
        int judge_status = (int) event.getReturnParamAtIndex(1);
        if (drivingIsUse) {

            // Status 3 is also the runner's fallback when the judge request fails or omits the
            // field.
            if (judge_status == 3) {
                //未录入人员
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                WQSharedPreferenceDefine.setBooleanValue("track_status_pass", false);
                dialog = new FaceXDialog(activity);
                dialog.setMessage("管理员已启用行程需人脸识别，请先录入人脸再开启行程");
                // The enrolment listener here only sets needUpdateData and closes the dialog. It
                // neither writes the preference nor pushes TRACK_JUDGE_STATUS_PASS, so the pass
                // stays false until a later config run reaches status 1 or 4.
                dialog.setPositiveButton("开始录入", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        // The face library screen is launched from baseActivity, not from the
                        // activity the dialog is shown on.
                        SystemUtils.launchActivity(baseActivity, FaceLibraryDetailActivity.class);
                        AndroidEventManager.getInstance().addEventListenerOnce(FaceEventCode.FACE_OWN_LURU_OK, new EventManager.OnEventListener() {
                            @Override
                            public void onEventRunEnd(Event event) {
                                needUpdateData = true;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                });
                dialog.show();

            } else if (judge_status == 0) {
                //录入人员未审核
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                WQSharedPreferenceDefine.setBooleanValue("track_status_pass", false);
                dialog = new FaceXDialog(activity);
                dialog.setMessage("您录入的人脸管理员尚未审核，请与管理员沟通，审核通过后，再开启行程");
                // Acknowledging only closes the dialog. No event is pushed, and track_status_pass
                // remains false.
                dialog.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            } else if (judge_status == 1) {
                //已审核通过
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The preference is cleared before verification starts. Only the
                // TRACK_OWN_VERIFY_OK listener below sets it true and pushes the pass event.
                WQSharedPreferenceDefine.setBooleanValue("track_status_pass", false);
                FaceCameraActivity.launchFaceEvent(baseActivity, LoginFinishPlugin.TRACK_OWN_VERIFY_OK, "login", LoginFinishPlugin.TRACK_FACE_VERIFY);
                AndroidEventManager.getInstance().addEventListenerOnce(LoginFinishPlugin.TRACK_OWN_VERIFY_OK, new EventManager.OnEventListener() {
                    @Override
                    public void onEventRunEnd(Event event) {
                        WQSharedPreferenceDefine.setBooleanValue("track_status_pass", true);
                        AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.TRACK_JUDGE_STATUS_PASS);
                    }
                });
            } else if (judge_status == 4) {
                WQSharedPreferenceDefine.setBooleanValue("track_status_pass", true);
                // Status 4 passes directly. A status outside 0, 1, 3 and 4 matches no branch, so
                // the preference is left unchanged and no event is pushed.
                AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.TRACK_JUDGE_STATUS_PASS);
            }
        } else {
            //不需行程人脸
            WQSharedPreferenceDefine.setBooleanValue("track_status_pass", true);
            // With trip face checks off, the trip passes at once and no dialog is shown.
            AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.TRACK_JUDGE_STATUS_PASS);
        }
    }

    /**
     * Inner class, so it shares needUpdateData and baseActivity with the plugin. It always adds
     * the driving flag and then the judge status to the event and marks the event successful.
     */
    public class TrackFaceConfigRunner extends XHttpRunner {

        @Override
        public void onEventRun(Event event) throws Exception {

            // The flag is cleared before the fetch. If the fetch fails, no tags are set, so the
            // next run still reaches doPostEvent through the null check below.
            if (needUpdateData) {
                needUpdateData = false;
                doPostEvent(event);

            } else {
                // These tag names are the same ones the photo runner writes. If both plugins wrap
                // one activity, judge_status here may hold a status that was fetched for the photo
                // setting key.
                if (baseActivity.getIdTag("driving_is_use") == null || baseActivity.getIdTag("judge_status") == null) {
                    doPostEvent(event);
                } else {
                    // Answers at once from the tags, then refreshes them in the background. The
                    // new values only serve later runs.
                    boolean drivingIsUse = (boolean) baseActivity.getIdTag("driving_is_use");
                    int judge_status = (int) baseActivity.getIdTag("judge_status");
                    event.addReturnParam(drivingIsUse);
                    event.addReturnParam(judge_status);
                    event.setSuccess(true);

                    WQApplication.runOnBackground(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // Makes the same requests as doPostEvent, but with no progress
                                // dialog and no change to the event. A failure is only printed,
                                // and the old tags are kept.
                                JSONObject jobjData = doGet(new Event("/facerecognition/setting/index", null), "/facerecognition/setting/index", new RequestParams()).getJSONObject("data");
                                boolean attendanceIsUse = jobjData.optInt("attendance_is_use", 0) == 1;
                                boolean loginIsUse = jobjData.optInt("login_is_use", 0) == 1;
                                boolean takePicturesIsUse = jobjData.optInt("take_pictures_is_use", 0) == 1;
                                boolean drivingIsUse = jobjData.optInt("driving_is_use", 0) == 1;
                                RequestParams requestParams = new RequestParams();
                                // The judge request is keyed by driving_is_use, so the returned
                                // status concerns the trip setting.
                                requestParams.put("setting_key", "driving_is_use");
                                JSONObject jobjRecord = doPost(new Event("/facerecognition/face/judge", null), "/facerecognition/face/judge", requestParams);
                                int judge_status = jobjRecord.getJSONObject("data").optInt("judge_status", 3);
                                String login_open_time = jobjRecord.getJSONObject("data").optString("login_open_time", "0") ;
                                baseActivity.setIdTag("attendance_is_use", attendanceIsUse);
                                baseActivity.setIdTag("login_is_use", loginIsUse);
                                baseActivity.setIdTag("take_pictures_is_use", takePicturesIsUse);
                                baseActivity.setIdTag("driving_is_use", drivingIsUse);
                                baseActivity.setIdTag("judge_status", judge_status);
                                baseActivity.setIdTag("login_open_time", login_open_time);
                                WQSharedPreferenceDefine.setIntValue("judge_status", judge_status);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }

        }

        /**
         * Shows the progress dialog on the current activity, fetches the settings, then posts
         * setting_key=driving_is_use to the judge endpoint. It stores the flags and the status as
         * tags on baseActivity and always marks the event successful.
         */
        private void doPostEvent(Event event) throws Exception {
            WQApplication.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    BaseActivity baseActivity = (BaseActivity) ActivityLaunchManager.getInstance().getCurrentActivity();
                    baseActivity.showXProgressDialog();
                }
            });
            boolean attendanceIsUse = true;
            boolean loginIsUse = true;
            boolean takePicturesIsUse = true;
            boolean drivingIsUse = true;
            // These defaults survive when a request throws, while values parsed before the failure
            // are kept. For example, if the settings return driving_is_use 0 and the judge call
            // throws, the result is false and 3, and handleEvent passes the trip without a dialog.
            int judge_status = 3;
            try {
                JSONObject jobjData = doGet(new Event("/facerecognition/setting/index", null), "/facerecognition/setting/index", new RequestParams()).getJSONObject("data");
                attendanceIsUse = jobjData.optInt("attendance_is_use", 0) == 1;
                loginIsUse = jobjData.optInt("login_is_use", 0) == 1;
                takePicturesIsUse = jobjData.optInt("take_pictures_is_use", 0) == 1;
                drivingIsUse = jobjData.optInt("driving_is_use", 0) == 1;
                RequestParams requestParams = new RequestParams();
                requestParams.put("setting_key", "driving_is_use");
                JSONObject jobjRecord = doPost(new Event("/facerecognition/face/judge", null), "/facerecognition/face/judge", requestParams);
                // A missing judge_status reads as 3 and a missing flag reads as 0, meaning false.
                // So {"driving_is_use":1} with no status gives true and 3, which is the enrolment
                // prompt.
                judge_status = jobjRecord.getJSONObject("data").optInt("judge_status", 3);
                String login_open_time = jobjRecord.getJSONObject("data").optString("login_open_time", "0") ;
                baseActivity.setIdTag("attendance_is_use", attendanceIsUse);
                baseActivity.setIdTag("login_is_use", loginIsUse);
                baseActivity.setIdTag("take_pictures_is_use", takePicturesIsUse);
                baseActivity.setIdTag("driving_is_use", drivingIsUse);
                baseActivity.setIdTag("judge_status", judge_status);
                baseActivity.setIdTag("login_open_time", login_open_time);
                WQSharedPreferenceDefine.setIntValue("judge_status", judge_status);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Errors were swallowed above, so success is set regardless; the defaults are the only
            // sign of a failed fetch.
            event.addReturnParam(drivingIsUse);
            event.addReturnParam(judge_status);
            event.setSuccess(true);
        }
    }
}

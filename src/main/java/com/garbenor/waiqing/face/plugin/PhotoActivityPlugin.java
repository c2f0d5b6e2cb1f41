/*
 * Gates photo-taking behind a face check. The constructor registers HTTP caching for the two
 * face-recognition endpoints and for the photo config event code, listens for that event, and
 * installs PhotoFaceConfigRunner to run it. The runner fills the event with two return params:
 * whether photo face checks are on, and the judge status. It gets them either from the server or
 * from values tagged on the activity. onEventRunEnd then dismisses the progress dialog and,
 * depending on the status, shows an enrolment prompt, shows a waiting notice, launches face
 * verification or passes straight through. It records the outcome under the "photo_status_pass"
 * preference and pushes PHOTO_JUDGE_STATUS_PASS. The needUpdateData flag, shared by the listener
 * and the runner, decides whether the next run must go to the network.
 */
package com.garbenor.waiqing.face.plugin;

import android.content.DialogInterface;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.LoginFinishPlugin;
import com.garbenor.waiqing.face.FaceCameraActivity;
import com.garbenor.waiqing.face.FaceEventCode;
import com.garbenor.waiqing.face.FaceLibraryDetailActivity;
import com.garbenor.waiqing.face.FaceXDialog;
import com.garbenor.waiqing.function.template.TempletListActivity;
import com.garbenor.waiqing.http.HttpCacheManager;

import org.json.JSONObject;

/**
 * Acts both as the destroy hook for the template list screen and as the listener for the photo
 * config event. The constructor adds the listener to the shared AndroidEventManager instance, and
 * onDestroy is what removes it.
 */
public class PhotoActivityPlugin implements TempletListActivity.onDestroyPlugin, EventManager.OnEventListener {

    /**
     * Shows and hides the progress dialog, launches the face screens, and stores the id tags that
     * the runner reads and writes between runs.
     */
    private final BaseActivity baseActivity;
    /**
     * A single dialog is reused for every prompt. Each branch dismisses it if it is showing before
     * setting a new message and button.
     */
    private final FaceXDialog dialog;
    /**
     * Starts true, so the first run always fetches from the server. The runner clears it, and only
     * the enrolment-finished listener sets it again, which forces the next run to refetch instead
     * of reading the tags.
     */
    private boolean needUpdateData = true;

    public PhotoActivityPlugin(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
        //注册缓存
        HttpCacheManager.getInstance().registerCacheHttpEventCode("/facerecognition/setting/index", HttpCacheManager.CacheType.ReturnCacheWhenNoNetwork);
        HttpCacheManager.getInstance().registerCacheHttpEventCode("/facerecognition/face/judge", HttpCacheManager.CacheType.ReturnCacheWhenNoNetwork);
        HttpCacheManager.getInstance().registerCacheHttpEventCode(LoginFinishPlugin.getPhotoFaceConfigEventCode(), HttpCacheManager.CacheType.ReturnCacheWhenNoNetwork);
        // The listener and the runner are registered under the same event code, so a pushed config
        // event is executed by PhotoFaceConfigRunner and its result is delivered to onEventRunEnd
        // below.
        AndroidEventManager.getInstance().addEventListener(LoginFinishPlugin.getPhotoFaceConfigEventCode(), this);
        AndroidEventManager.getInstance().registerEventRunner(LoginFinishPlugin.getPhotoFaceConfigEventCode(), new PhotoFaceConfigRunner());
        // Created once here on baseActivity and shared by every branch of onEventRunEnd.
        dialog = new FaceXDialog(baseActivity);
    }

    @Override
    public void onDestroy() {
        // Only the listener is removed here; the runner and the cache registrations made in the
        // constructor are not touched.
        AndroidEventManager.getInstance().removeEventListener(LoginFinishPlugin.getPhotoFaceConfigEventCode(), this);
    }

    @Override
    public void onEventRunEnd(Event event) {
        // The progress dialog is dismissed on the UI thread for every event that reaches this
        // listener, before the code or success is checked. The dismiss is also queued when the
        // runner answered from tags and never showed the dialog.
        WQApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                baseActivity.dismissXProgressDialog();
            }
        });
        // Params are read by position: index 0 is the photo flag and index 1 the judge status,
        // which is the order in which both runner paths add them.
        if (event.isEventCode(LoginFinishPlugin.getPhotoFaceConfigEventCode()) && event.isSuccess()) {
            boolean takePicturesIsUse = (boolean) event.getReturnParamAtIndex(0);
            int judge_status = (int) event.getReturnParamAtIndex(1);
            if (takePicturesIsUse) {

                // Status 3 is also the runner's fallback when the judge request fails or returns
                // no judge_status, so a failed fetch with the flag still true lands in this
                // branch.
                if (judge_status == 3) {
                    //未录入人员
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    WQSharedPreferenceDefine.setBooleanValue("photo_status_pass", false);
                    dialog.setMessage("管理员已启用拍照需人脸识别，请先录入人脸再添加拍照");
                    // The button opens the face library screen and registers a listener through
                    // addEventListenerOnce for the enrolment-finished event. That listener sets
                    // needUpdateData, so the next config run refetches instead of reusing the
                    // stale status tags.
                    dialog.setPositiveButton("开始录入", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            SystemUtils.launchActivity(baseActivity, FaceLibraryDetailActivity.class);
                            AndroidEventManager.getInstance().addEventListenerOnce(FaceEventCode.FACE_OWN_LURU_OK, new EventManager.OnEventListener() {
                                @Override
                                public void onEventRunEnd(Event event) {
                                    needUpdateData = true;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    // After enrolment the preference is still written as false,
                                    // yet the pass event is pushed anyway. The event alone
                                    // therefore does not mean approval; the preference holds the
                                    // outcome.
                                    WQSharedPreferenceDefine.setBooleanValue("photo_status_pass", false);
                                    AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.PHOTO_JUDGE_STATUS_PASS);
                                }
                            });
                        }
                    });
                    dialog.show();


                } else if (judge_status == 0) {
                    //录入人员未审核
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    WQSharedPreferenceDefine.setBooleanValue("photo_status_pass", false);
                    dialog.setMessage("您录入的人脸管理员尚未审核，请与管理员沟通，审核通过后，再添加拍照");
                    // Acknowledging only closes the dialog and pushes the pass event, with the
                    // preference left false.
                    dialog.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            WQSharedPreferenceDefine.setBooleanValue("photo_status_pass", false);
                            AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.PHOTO_JUDGE_STATUS_PASS);
                        }
                    });
                    dialog.show();

                } else if (judge_status == 1) {
                    //人脸审核通过
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // The preference is cleared before verification is launched. It becomes true
                    // only when the PHOTO_OWN_VERIFY_OK listener registered below runs, and until
                    // then it stays false.
                    WQSharedPreferenceDefine.setBooleanValue("photo_status_pass", false);
                    FaceCameraActivity.launchFaceEvent(baseActivity, LoginFinishPlugin.PHOTO_OWN_VERIFY_OK, "login", LoginFinishPlugin.PHOTO_FACE_VERIFY);
                    //识别刷新
                    AndroidEventManager.getInstance().addEventListenerOnce(LoginFinishPlugin.PHOTO_OWN_VERIFY_OK, new EventManager.OnEventListener() {
                        @Override
                        public void onEventRunEnd(Event event) {
                            WQSharedPreferenceDefine.setBooleanValue("photo_status_pass", true);
                            AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.PHOTO_JUDGE_STATUS_PASS);
                        }
                    });
                } else if (judge_status == 4) {
                    //可以拍照
                    WQSharedPreferenceDefine.setBooleanValue("photo_status_pass", true);
                    // Status 4 passes directly. A status outside 0, 1, 3 and 4 matches no branch,
                    // so the preference is left unchanged and no event is pushed.
                    AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.PHOTO_JUDGE_STATUS_PASS);

                }
            } else {
                //不需拍照人脸
                WQSharedPreferenceDefine.setBooleanValue("photo_status_pass", true);
                AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.PHOTO_JUDGE_STATUS_PASS);
            }
        }
    }


    /**
     * Inner class, so it shares needUpdateData and baseActivity with the plugin. It always adds
     * the photo flag and then the judge status to the event and marks the event successful.
     */
    public class PhotoFaceConfigRunner extends XHttpRunner {

        @Override
        public void onEventRun(Event event) throws Exception {
            // The flag is cleared before the fetch. A failed fetch sets no tags, so the next run
            // still reaches doPostEvent through the null check below.
            if (needUpdateData) {
                needUpdateData = false;
                doPostEvent(event);
            } else {
                if (baseActivity.getIdTag("take_pictures_is_use") == null || baseActivity.getIdTag("judge_status") == null) {
                    doPostEvent(event);
                } else {
                    // Answers at once from tags set by an earlier fetch, then refreshes those tags
                    // in the background. The refreshed values only affect later runs, not the
                    // event being returned now.
                    boolean takePicturesIsUse = (boolean) baseActivity.getIdTag("take_pictures_is_use");
                    int judge_status = (int) baseActivity.getIdTag("judge_status");
                    event.addReturnParam(takePicturesIsUse);
                    event.addReturnParam(judge_status);
                    event.setSuccess(true);

                    WQApplication.runOnBackground(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Makes the same two requests as doPostEvent, but shows no
                                // progress dialog and does not touch the event. A failure is only
                                // printed, so the previous tags stay in place.
                                JSONObject jobjData = doGet(new Event("/facerecognition/setting/index", null), "/facerecognition/setting/index", new RequestParams()).getJSONObject("data");
                                boolean attendanceIsUse = jobjData.optInt("attendance_is_use", 0) == 1;
                                boolean loginIsUse = jobjData.optInt("login_is_use", 0) == 1;
                                boolean takePicturesIsUse = jobjData.optInt("take_pictures_is_use", 0) == 1;
                                boolean drivingIsUse = jobjData.optInt("driving_is_use", 0) == 1;
                                RequestParams requestParams = new RequestParams();
                                requestParams.put("setting_key", "take_pictures_is_use");
                                JSONObject jobjRecord = doPost(new Event("/facerecognition/face/judge", null), "/facerecognition/face/judge", requestParams);
                                int judge_status = jobjRecord.getJSONObject("data").optInt("judge_status", 3);
                                String login_open_time = jobjRecord.getJSONObject("data").optString("login_open_time", "0") ;
                                baseActivity.setIdTag("attendance_is_use", attendanceIsUse);
                                baseActivity.setIdTag("login_is_use", loginIsUse);
                                baseActivity.setIdTag("take_pictures_is_use", takePicturesIsUse);
                                baseActivity.setIdTag("driving_is_use", drivingIsUse);
                                baseActivity.setIdTag("judge_status", judge_status);
                                baseActivity.setIdTag("login_open_time", login_open_time);
                                // The status is also saved as an int preference, which outlives
                                // the activity tags.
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
         * Shows the progress dialog on the UI thread, then fetches the settings and posts
         * setting_key=take_pictures_is_use to the judge endpoint. It stores every flag and the
         * status as activity tags, and adds the two return params. onEventRunEnd dismisses the
         * dialog it shows.
         */
        private void doPostEvent(Event event) throws Exception {
            WQApplication.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    baseActivity.showXProgressDialog();
                }
            });
            // These defaults survive when a request throws, while values parsed before the failure
            // are kept. For example, if the settings return take_pictures_is_use 0 and the judge
            // call then throws, the event carries false and 3, and onEventRunEnd treats photos as
            // needing no face check.
            boolean attendanceIsUse = true;
            boolean loginIsUse = true;
            boolean takePicturesIsUse = true;
            boolean drivingIsUse = true;
            int judge_status = 3;

            try {
                JSONObject jobjData = doGet(new Event("/facerecognition/setting/index", null), "/facerecognition/setting/index", new RequestParams()).getJSONObject("data");
                attendanceIsUse = jobjData.optInt("attendance_is_use", 0) == 1;
                loginIsUse = jobjData.optInt("login_is_use", 0) == 1;
                takePicturesIsUse = jobjData.optInt("take_pictures_is_use", 0) == 1;
                drivingIsUse = jobjData.optInt("driving_is_use", 0) == 1;
                RequestParams requestParams = new RequestParams();
                requestParams.put("setting_key", "take_pictures_is_use");
                JSONObject jobjRecord = doPost(new Event("/facerecognition/face/judge", null), "/facerecognition/face/judge", requestParams);
                // Missing keys fall back: a flag defaults to 0, meaning false, and judge_status
                // defaults to 3. So data {"take_pictures_is_use":1} with no judge_status yields
                // true and 3, which is the enrolment prompt.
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

            // Errors were swallowed above, so success is always set; the only trace of a failure
            // is the default values.
            event.addReturnParam(takePicturesIsUse);
            event.addReturnParam(judge_status);
            event.setSuccess(true);
        }
    }
}

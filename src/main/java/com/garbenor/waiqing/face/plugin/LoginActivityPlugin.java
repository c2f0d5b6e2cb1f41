/*
 * Runs the face-recognition gate on the login screen. The constructor registers this object as
 * listener and LoginFaceConfigRunner as runner for LoginFinishPlugin.getFaceConfigEventCode().
 * When that event is pushed, the runner fetches the face settings and the judge status over HTTP,
 * stores them as id tags on the activity and in shared preferences, and returns three values on
 * the event. onEventRunEnd reads those values back by position and either pushes
 * FACE_JUDGE_STATUS_PASS, shows the dialog, or launches face verification, writing the
 * login_status_pass, face_status_pass and face_verify_open flags as it goes. onDestroy removes the
 * listener again.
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
import com.garbenor.waiqing.activity.LoginActivity;
import com.garbenor.waiqing.activity.LoginFinishPlugin;
import com.garbenor.waiqing.face.FaceCameraActivity;
import com.garbenor.waiqing.face.FaceEventCode;
import com.garbenor.waiqing.face.FaceLibraryDetailActivity;
import com.garbenor.waiqing.face.FaceXDialog;
import com.garbenor.waiqing.http.HttpCacheManager;

import org.json.JSONObject;

public class LoginActivityPlugin implements LoginActivity.onDestroyPlugin, EventManager.OnEventListener {
    /**
     * Shared by every outcome of onEventRunEnd and by the one-shot listener that closes it after
     * face entry; each outcome that shows it dismisses it first, then sets a new message and
     * button.
     */
    private final FaceXDialog dialog;
    private final BaseActivity baseActivity;

    public LoginActivityPlugin(BaseActivity activity) {
        this.baseActivity = activity;

        // The two endpoint paths registered here are the same strings the runner passes as event
        // codes to doGet and doPost.
        HttpCacheManager.getInstance().registerCacheHttpEventCode("/facerecognition/setting/index", HttpCacheManager.CacheType.ReturnCacheWhenNoNetwork);
        HttpCacheManager.getInstance().registerCacheHttpEventCode("/facerecognition/face/judge", HttpCacheManager.CacheType.ReturnCacheWhenNoNetwork);

        HttpCacheManager.getInstance().registerCacheHttpEventCode(LoginFinishPlugin.getFaceConfigEventCode(), HttpCacheManager.CacheType.ReturnCacheWhenNoNetwork);
        // The listener and the runner share one code: the runner produces the result and
        // onEventRunEnd consumes it. This constructor does not push the event itself.
        AndroidEventManager.getInstance().addEventListener(LoginFinishPlugin.getFaceConfigEventCode(), this);
        AndroidEventManager.getInstance().registerEventRunner(LoginFinishPlugin.getFaceConfigEventCode(), new LoginFaceConfigRunner());
        dialog = new FaceXDialog(activity);
    }

    @Override
    public void onDestroy() {
        // Removes the listener registered in the constructor.
        AndroidEventManager.getInstance().removeEventListener(LoginFinishPlugin.getFaceConfigEventCode(), this);
    }

    public class LoginFaceConfigRunner extends XHttpRunner {

        @Override
        public void onEventRun(Event event) throws Exception {
            // The progress dialog is shown through the UI thread at the start of every run;
            // onEventRunEnd dismisses it whether the run succeeded or failed.
            WQApplication.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    baseActivity.showXProgressDialog();
                }
            });
            boolean isOpenFace = false;
            String login_open_time = "0";
            int login_state = 3;
            try {
                // getJSONObject throws if the response has no data object; that exception, like
                // any other from either request, lands in the catch and fails the event.
                JSONObject all = doGet(new Event("/facerecognition/setting/index", null), "/facerecognition/setting/index", new RequestParams()).getJSONObject("data");
                // Each setting counts as on only when its value is exactly 1; a missing key or any
                // other number is off.
                boolean attendance_is_use = all.optInt("attendance_is_use", 0) == 1;
                isOpenFace = all.optInt("login_is_use", 0) == 1;
                boolean take_pictures_is_use = all.optInt("take_pictures_is_use", 0) == 1;
                boolean driving_is_use = all.optInt("driving_is_use", 0) == 1;
                RequestParams params = new RequestParams();
                params.put("setting_key", "login_is_use");
                // The judge request is made only after the settings request has returned, one
                // after the other in this run.
                JSONObject judge = doPost(new Event("/facerecognition/face/judge", null), "/facerecognition/face/judge", params);
                // A missing judge_status gives 3 and a missing login_open_time gives "0". With "0"
                // the open time is the epoch, so isWithinSevenDays is false and state 3 leads to
                // the face-entry dialog.
                login_state = judge.getJSONObject("data").optInt("judge_status", 3);
                login_open_time = judge.getJSONObject("data").optString("login_open_time", "0");

                // Tags are written only after both requests succeed, so a failure leaves the
                // previous tag values in place.
                baseActivity.setIdTag("attendance_is_use", attendance_is_use);
                baseActivity.setIdTag("login_is_use", isOpenFace);
                baseActivity.setIdTag("take_pictures_is_use", take_pictures_is_use);
                baseActivity.setIdTag("driving_is_use", driving_is_use);
                baseActivity.setIdTag("judge_status", login_state);
                baseActivity.setIdTag("login_open_time", login_open_time);
                // judge_status is also kept in shared preferences, outside the activity's tags.
                WQSharedPreferenceDefine.setIntValue("judge_status", login_state);
            } catch (Exception e) {
                e.printStackTrace();
                // No return params are added on failure; onEventRunEnd checks isSuccess before
                // reading any.
                event.setSuccess(false);
                return;
            }
            // Order is a contract: onEventRunEnd casts index 0 to boolean, 1 to int and 2 to
            // String.
            event.addReturnParam(isOpenFace);
            event.addReturnParam(login_state);
            event.addReturnParam(login_open_time);
            event.setSuccess(true);
        }

    }

    @Override
    public void onEventRunEnd(Event event) {
        WQApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                baseActivity.dismissXProgressDialog();
            }
        });
        // The listener is registered for this code only, so the check matches what the constructor
        // set up.
        if (event.isEventCode(LoginFinishPlugin.getFaceConfigEventCode())) {
            if (event.isSuccess()) {
                final boolean needFaceLogin = (boolean) event.getReturnParamAtIndex(0);
                int login_state = (int) event.getReturnParamAtIndex(1);
                final String login_open_time = (String) event.getReturnParamAtIndex(2);
                // When face login is on, the state decides: 3 and 0 pass inside the seven-day
                // window and otherwise show the dialog, 1 launches face verification, 4 passes
                // with face_status_pass false, and any other state pushes nothing.
                if (needFaceLogin) {
                    WQSharedPreferenceDefine.setBooleanValue("face_verify_open", true);
                    if (login_state == 3) {
                        // States 3 and 0 let the user through while now is within seven days after
                        // login_open_time.
                        if (isWithinSevenDays(login_open_time)) {
                            WQSharedPreferenceDefine.setBooleanValue("login_status_pass", true);
                            //没到启用时间
                            AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.FACE_JUDGE_STATUS_PASS);
                        } else {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            //需要录入人脸
                            WQSharedPreferenceDefine.setBooleanValue("login_status_pass", false);
                            // The positive button opens FaceLibraryDetailActivity and then waits
                            // for face entry.
                            dialog.setMessage("\u7ba1\u7406\u5458\u5df2\u5f00\u542f\u4eba\u8138\u8bc6\u522b\u767b\u5f55\uff0c\u8bf7\u5148\u5f55\u5165\u4eba\u8138\u518d\u767b\u5f55");
                            dialog.setPositiveButton("\u5f00\u59cb\u5f55\u5165", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SystemUtils.launchActivity(baseActivity, FaceLibraryDetailActivity.class);
                                    //录入完成关闭弹窗
                                    AndroidEventManager.getInstance().addEventListenerOnce(FaceEventCode.FACE_OWN_LURU_OK, new EventManager.OnEventListener() {
                                        @Override
                                        public void onEventRunEnd(Event event) {
                                            // Refers to the outer field through
                                            // LoginActivityPlugin.this because the onClick
                                            // parameter named dialog shadows it; the listener is
                                            // added once per click and closes the dialog when
                                            // FACE_OWN_LURU_OK ends.
                                            if (LoginActivityPlugin.this.dialog.isShowing()) {
                                                LoginActivityPlugin.this.dialog.dismiss();
                                            }
                                        }
                                    });
                                }
                            });
                            dialog.show();
                        }
                    } else if (login_state == 0) {
                        if (isWithinSevenDays(login_open_time)) {
                            WQSharedPreferenceDefine.setBooleanValue("login_status_pass", true);
                            //没到启用时间
                            AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.FACE_JUDGE_STATUS_PASS);
                        } else {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            //需要管理员审核
                            WQSharedPreferenceDefine.setBooleanValue("login_status_pass", false);
                            dialog.setMessage("\u60a8\u5f55\u5165\u7684\u4eba\u8138\u7ba1\u7406\u5458\u5c1a\u672a\u5ba1\u6838\uff0c\u8bf7\u4e0e\u7ba1\u7406\u5458\u6c9f\u901a\uff0c\u5ba1\u6838\u901a\u8fc7\u540e\uff0c\u518d\u767b\u5f55");
                            // The click listener is empty, so the button does nothing beyond what
                            // FaceXDialog itself does on a click.
                            dialog.setPositiveButton(null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            dialog.show();
                        }
                    } else if (login_state == 1) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        //需要人脸验证
                        WQSharedPreferenceDefine.setBooleanValue("login_status_pass", false);
                        // login_status_pass stays false until the check fires 7007, which the
                        // one-shot listener below takes.
                        FaceCameraActivity.launchFaceEvent(baseActivity, LoginFinishPlugin.FACE_OWN_VERIFY_OK, "login", LoginFinishPlugin.LOGIN_FACE_VERIFY);
                        // Added once, right after the camera is launched; when FACE_OWN_VERIFY_OK
                        // ends it sets both pass flags and pushes FACE_JUDGE_STATUS_PASS.
                        AndroidEventManager.getInstance().addEventListenerOnce(LoginFinishPlugin.FACE_OWN_VERIFY_OK, new EventManager.OnEventListener() {
                            @Override
                            public void onEventRunEnd(Event event) {
                                //人脸验证通过，直接跳转
                                WQSharedPreferenceDefine.setBooleanValue("login_status_pass", true);
                                WQSharedPreferenceDefine.setBooleanValue("face_status_pass", true);
                                AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.FACE_JUDGE_STATUS_PASS);
                            }
                        });
                    } else if (login_state == 4) {
                        // State 4 passes without face verification, recording face_status_pass as
                        // false.
                        WQSharedPreferenceDefine.setBooleanValue("login_status_pass", true);
                        WQSharedPreferenceDefine.setBooleanValue("face_status_pass", false);
                        AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.FACE_JUDGE_STATUS_PASS);
                    }
                } else {
                    //人脸识别未开启，直接登陆
                    WQSharedPreferenceDefine.setBooleanValue("face_verify_open", false);
                    // With face login off, all three flags are reset so later screens do not see
                    // values from an earlier face login.
                    WQSharedPreferenceDefine.setBooleanValue("login_status_pass", true);
                    WQSharedPreferenceDefine.setBooleanValue("face_status_pass", false);
                    AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.FACE_JUDGE_STATUS_PASS);
                }
            }
        }
    }

    /**
     * Reads login_open_time as seconds since the epoch and returns true when now lies in [open,
     * open + 7 days], both ends inclusive. Example: "1000" gives openTime 1,000,000 ms and an
     * upper bound of 605,800,000 ms. A value that fails to parse, including null, gives false, as
     * does any time before the open time.
     */
    public static boolean isWithinSevenDays(String login_open_time) {
        boolean withinSevenDays = false;
        try {
            long openTime = Long.parseLong(login_open_time) * 1000;
            long currentTime = System.currentTimeMillis();
            // The window is 604,800,000 ms; the L suffix keeps the product in long arithmetic.
            withinSevenDays = currentTime >= openTime && currentTime <= (openTime + 7 * 24L * 60 * 60 * 1000);
        } catch (Exception e) {

        }
        return withinSevenDays;
    }
}

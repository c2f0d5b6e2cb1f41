/*
 * Runs the same face-recognition check as the login plugin on the main screen, but pushes the
 * config event itself as soon as it is built. MainFaceConfigRunner fetches settings and judge
 * status over HTTP on its first run or when a tag is missing; on later runs it answers from the
 * activity's id tags and refreshes them in the background. onEventRunEnd maps the result to
 * FACE_JUDGE_STATUS_PASS or to the dialog, using showDialog so that the first out-of-window result
 * only arms the dialog and does not show it. onDestroy removes the listener, marks the plugin
 * destroyed so the runner stops, and closes the dialog.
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
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.face.FaceEventCode;
import com.garbenor.waiqing.face.FaceLibraryDetailActivity;
import com.garbenor.waiqing.face.FaceXDialog;
import com.garbenor.waiqing.http.HttpCacheManager;

import org.json.JSONObject;

/**
 * Acts as MainActivity's destroy hook and as the listener for its own config event.
 */
public class MainActivityPlugin implements MainActivity.onDestroyPlugin, EventManager.OnEventListener {
    private final FaceXDialog dialog;
    /**
     * Package-private and read by the inner runner to show the progress dialog and read and write
     * id tags.
     */
    final BaseActivity baseActivity;
    /**
     * False until the first config result for state 3 or 0; that result sets it whether or not it
     * falls inside the window, and only later out-of-window results show the dialog. Nothing sets
     * it back to false.
     */
    private boolean showDialog = false;
    /**
     * True makes the next run fetch from the network; the run clears it at its start, and
     * completing face entry sets it again.
     */
    private boolean needUpdateData = true;
    /**
     * Set once the activity is destroyed; the runner then no longer touches it.
     */
    private volatile boolean destroyed = false;

    public MainActivityPlugin(BaseActivity activity) {
        this.baseActivity = activity;

        HttpCacheManager.getInstance().registerCacheHttpEventCode("/facerecognition/setting/index", HttpCacheManager.CacheType.ReturnCacheWhenNoNetwork);
        HttpCacheManager.getInstance().registerCacheHttpEventCode("/facerecognition/face/judge", HttpCacheManager.CacheType.ReturnCacheWhenNoNetwork);

        HttpCacheManager.getInstance().registerCacheHttpEventCode(LoginFinishPlugin.getFaceConfigEventCode(), HttpCacheManager.CacheType.ReturnCacheWhenNoNetwork);
        AndroidEventManager.getInstance().addEventListener(LoginFinishPlugin.getFaceConfigEventCode(), this);
        AndroidEventManager.getInstance().registerEventRunner(LoginFinishPlugin.getFaceConfigEventCode(), new MainFaceConfigRunner());
        dialog = new FaceXDialog(activity);
        // Pushed last, after the listener, runner and dialog exist, because the result handling
        // needs all three.
        AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.getFaceConfigEventCode());
    }

    @Override
    public void onDestroy() {
        AndroidEventManager.getInstance().removeEventListener(LoginFinishPlugin.getFaceConfigEventCode(), this);
        // The runner checks this flag at its start and fails the event when it is set.
        destroyed = true;
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public class MainFaceConfigRunner extends XHttpRunner {

        @Override
        public void onEventRun(Event event) throws Exception {
            // A failed event makes onEventRunEnd skip all branching, so nothing touches the
            // activity.
            if (destroyed) {
                event.setSuccess(false);
                return;
            }
            // The first run after construction, or after face entry, always takes the blocking
            // fetch.
            if (needUpdateData) {
                needUpdateData = false;
                doPostEvent(event);
            } else {
                // All three tags must be present, since casting null to boolean or int would
                // throw; if any is missing the run falls back to the blocking fetch.
                if (baseActivity.getIdTag("login_is_use") != null && baseActivity.getIdTag("judge_status") != null && baseActivity.getIdTag("login_open_time") != null) {
                    boolean isOpenFace = (boolean) baseActivity.getIdTag("login_is_use");
                    int login_state = (int) baseActivity.getIdTag("judge_status");
                    String login_open_time = (String) baseActivity.getIdTag("login_open_time");
                    event.addReturnParam(isOpenFace);
                    event.addReturnParam(login_state);
                    event.addReturnParam(login_open_time);
                    // Success is set from the tag values as they stand; the background refresh
                    // below affects only later runs.
                    event.setSuccess(true);

                    // Answer from the cached values and refresh them in the background
                    WQApplication.runOnBackground(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The same two requests as doPostEvent, but with no progress
                                // dialog and no event result; a failure is only logged and leaves
                                // the old tags.
                                JSONObject all = doGet(new Event("/facerecognition/setting/index", null), "/facerecognition/setting/index", new RequestParams()).getJSONObject("data");
                                boolean attendance_is_use = all.optInt("attendance_is_use", 0) == 1;
                                boolean isOpenFace = all.optInt("login_is_use", 0) == 1;
                                boolean take_pictures_is_use = all.optInt("take_pictures_is_use", 0) == 1;
                                boolean driving_is_use = all.optInt("driving_is_use", 0) == 1;
                                RequestParams params = new RequestParams();
                                params.put("setting_key", "login_is_use");
                                JSONObject judge = doPost(new Event("/facerecognition/face/judge", null), "/facerecognition/face/judge", params);
                                int login_state = judge.getJSONObject("data").optInt("judge_status", 3);
                                String login_open_time = judge.getJSONObject("data").optString("login_open_time", "0");

                                baseActivity.setIdTag("attendance_is_use", attendance_is_use);
                                baseActivity.setIdTag("login_is_use", isOpenFace);
                                baseActivity.setIdTag("take_pictures_is_use", take_pictures_is_use);
                                baseActivity.setIdTag("driving_is_use", driving_is_use);
                                baseActivity.setIdTag("judge_status", login_state);
                                baseActivity.setIdTag("login_open_time", login_open_time);
                                // judge_status is also kept in shared preferences, as in the
                                // blocking fetch.
                                WQSharedPreferenceDefine.setIntValue("judge_status", login_state);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                } else {
                    doPostEvent(event);
                }
            }
        }

        /**
         * The blocking fetch: shows the progress dialog, writes tags and preference, and fills the
         * event with the three return values; on any exception the event fails with none.
         */
        private void doPostEvent(Event event) throws Exception {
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
                JSONObject all = doGet(new Event("/facerecognition/setting/index", null), "/facerecognition/setting/index", new RequestParams()).getJSONObject("data");
                boolean attendance_is_use = all.optInt("attendance_is_use", 0) == 1;
                isOpenFace = all.optInt("login_is_use", 0) == 1;
                boolean take_pictures_is_use = all.optInt("take_pictures_is_use", 0) == 1;
                boolean driving_is_use = all.optInt("driving_is_use", 0) == 1;
                RequestParams params = new RequestParams();
                params.put("setting_key", "login_is_use");
                JSONObject judge = doPost(new Event("/facerecognition/face/judge", null), "/facerecognition/face/judge", params);
                // A missing judge_status gives 3 and a missing login_open_time gives "0", which
                // isWithinSevenDays treats as outside the window.
                login_state = judge.getJSONObject("data").optInt("judge_status", 3);
                login_open_time = judge.getJSONObject("data").optString("login_open_time", "0");

                baseActivity.setIdTag("attendance_is_use", attendance_is_use);
                baseActivity.setIdTag("login_is_use", isOpenFace);
                baseActivity.setIdTag("take_pictures_is_use", take_pictures_is_use);
                baseActivity.setIdTag("driving_is_use", driving_is_use);
                baseActivity.setIdTag("judge_status", login_state);
                baseActivity.setIdTag("login_open_time", login_open_time);
                WQSharedPreferenceDefine.setIntValue("judge_status", login_state);
            } catch (Exception e) {
                e.printStackTrace();
                event.setSuccess(false);
                return;
            }
            // Order is a contract with onEventRunEnd, which casts index 0 to boolean, 1 to int and
            // 2 to String; the cached-tag path adds them in the same order.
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
                // Dismissed for every event this listener receives, pairing with the show in
                // doPostEvent; on the cached path nothing was shown.
                baseActivity.dismissXProgressDialog();
            }
        });
        if (event.isEventCode(LoginFinishPlugin.getFaceConfigEventCode())) {
            if (event.isSuccess()) {
                boolean needFaceLogin = (boolean) event.getReturnParamAtIndex(0);
                int login_state = (int) event.getReturnParamAtIndex(1);
                String login_open_time = (String) event.getReturnParamAtIndex(2);
                // Unlike the login plugin, state 1 here only pushes the pass event, and no branch
                // writes login_status_pass.
                if (needFaceLogin) {
                    WQSharedPreferenceDefine.setBooleanValue("face_verify_open", true);
                    if (login_state == 3) {
                        if (LoginActivityPlugin.isWithinSevenDays(login_open_time)) {
                            //没到启用时间
                            if (!showDialog) {
                                // Has the same effect as setting it true: any in-window result
                                // arms the dialog for later out-of-window results.
                                showDialog = true;
                            }
                            AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.FACE_JUDGE_STATUS_PASS);
                        } else {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            //需要录入人脸
                            if (showDialog) {
                                // Reached only once showDialog is set. Example: if the first
                                // result is state 3 outside the window, the else branch only sets
                                // showDialog and nothing shows; the next identical result shows
                                // this dialog.
                                dialog.setMessage("\u7ba1\u7406\u5458\u5df2\u5f00\u542f\u4eba\u8138\u8bc6\u522b\u767b\u5f55\uff0c\u8bf7\u5148\u5f55\u5165\u4eba\u8138\u518d\u767b\u5f55");
                                dialog.setPositiveButton("\u5f00\u59cb\u5f55\u5165", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SystemUtils.launchActivity(baseActivity, FaceLibraryDetailActivity.class);
                                        //录入完成关闭弹窗
                                        AndroidEventManager.getInstance().addEventListenerOnce(FaceEventCode.FACE_OWN_LURU_OK, new EventManager.OnEventListener() {
                                            @Override
                                            public void onEventRunEnd(Event event) {
                                                // Makes the next config run fetch from the network
                                                // instead of answering from tags.
                                                needUpdateData = true;
                                                // Refers to the outer field through
                                                // MainActivityPlugin.this because the onClick
                                                // parameter named dialog shadows it.
                                                if (MainActivityPlugin.this.dialog.isShowing()) {
                                                    MainActivityPlugin.this.dialog.dismiss();
                                                }
                                            }
                                        });
                                    }
                                });
                                dialog.show();
                            } else {
                                // First out-of-window result: arms the dialog without showing it
                                // and pushes no pass event.
                                showDialog = true;
                            }
                        }
                    } else if (login_state == 0) {
                        if (LoginActivityPlugin.isWithinSevenDays(login_open_time)) {
                            //没到启用时间
                            if (!showDialog) {
                                showDialog = true;
                            }
                            AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.FACE_JUDGE_STATUS_PASS);
                        } else {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            //需要管理员审核
                            if (showDialog) {
                                dialog.setMessage("\u60a8\u5f55\u5165\u7684\u4eba\u8138\u7ba1\u7406\u5458\u5c1a\u672a\u5ba1\u6838\uff0c\u8bf7\u4e0e\u7ba1\u7406\u5458\u6c9f\u901a\uff0c\u5ba1\u6838\u901a\u8fc7\u540e\uff0c\u518d\u767b\u5f55");
                                // The click listener is empty, so the button does nothing beyond
                                // what FaceXDialog itself does on a click.
                                dialog.setPositiveButton(null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                dialog.show();
                            } else {
                                showDialog = true;
                            }
                        }
                    } else if (login_state == 1) {
                        // No camera is launched here; state 1 passes directly.
                        AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.FACE_JUDGE_STATUS_PASS);
                    } else if (login_state == 4) {
                        // State 4 passes, recording face_status_pass as false.
                        WQSharedPreferenceDefine.setBooleanValue("face_status_pass", false);
                        AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.FACE_JUDGE_STATUS_PASS);
                    }
                } else {
                    //人脸识别未开启，直接登陆
                    WQSharedPreferenceDefine.setBooleanValue("face_verify_open", false);
                    // face_verify_open and face_status_pass are reset, so later screens see face
                    // login as off.
                    WQSharedPreferenceDefine.setBooleanValue("face_status_pass", false);
                    AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.FACE_JUDGE_STATUS_PASS);
                }
            }
        }
    }

}

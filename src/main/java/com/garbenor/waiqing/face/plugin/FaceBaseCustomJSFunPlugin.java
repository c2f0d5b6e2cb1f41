/*
 * Exposes face verification and enrollment to web pages through the JS bridge as
 * xb_wq_face_verify, launches the camera activity for either, and reports the outcome through the
 * same callback name. Each instance reserves two request codes from a shared counter, so
 * onActivityResult can tell its results apart. The page gets a JSON object whose "data" is "pass"
 * or "fail" for verification, and "pass", "review", "unentered" or an empty string for enrollment.
 */
package com.garbenor.waiqing.face.plugin;

import android.app.Activity;
import android.content.Intent;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.web.WebNativeMethodAnnotation;
import com.garbenor.core.ToastManager;
import com.garbenor.waiqing.face.FaceCameraActivity;
import com.garbenor.waiqing.face.R;
import com.garbenor.web.SuperWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扩展webview中的jsbridge，web中即可以调用原生方法
 *
 */
public class FaceBaseCustomJSFunPlugin extends BaseCustomJSFunPlugin {

    /**
     * The static counter is bumped each time an instance is constructed, so this instance's two
     * codes are consecutive and differ from those of earlier instances.
     */
    private final int REQUEST_CODE_FACE_VERIFY = SuperWebViewActivity.REQUEST_BASE_CODE++;
    private final int REQUEST_CODE_FACE_LURU = SuperWebViewActivity.REQUEST_BASE_CODE++;

    @WebNativeMethodAnnotation(funName = "xb_wq_face_verify", moduleName = "人脸")
    public void launchFaceCameraActivity(String type) {
        try {
            // The argument is a JSON string: {"type":"luru"} starts enrollment, "shibie" starts
            // verification, and any other type does nothing. A "shibie" request without "for"
            // throws JSONException and shows the parameter-error toast.
            JSONObject jsonObject = new JSONObject(type);

            if (jsonObject.optString("type").equals("shibie")) {

                String from = jsonObject.getString("for");

                FaceCameraActivity.lauchFaceVertify(mActivity, from, REQUEST_CODE_FACE_VERIFY);

            } else if (jsonObject.optString("type").equals("luru")) {

                FaceCameraActivity.lauchFaceLuru(mActivity, false, REQUEST_CODE_FACE_LURU);
            }

        } catch (JSONException e) {
            e.printStackTrace();

            ToastManager.getInstance().show(R.string.web_params_error);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_CODE_FACE_VERIFY) {  //人脸识别


            boolean isPass = false;
            if (resultCode == Activity.RESULT_OK) {

                isPass = intent.getBooleanExtra("is_pass", false);

            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data", isPass ? "pass" : "fail");

                // Verification and enrollment results both go to this one JS callback name.
                mNativeMethodHelper.callBackToJsData("xb_wq_face_verify", jsonObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }


        } else if (requestCode == REQUEST_CODE_FACE_LURU) { //人脸录入


            String data = "";

            if (resultCode == Activity.RESULT_OK) {

                String completeData = intent.getStringExtra("complete_data");
                boolean isPass = false;
                try {
                    JSONObject jsonObject = new JSONObject(completeData);

                    // Only judge_status 1 counts as passed. Any other value, a missing key or
                    // unparsable data gives "review"; for example {"judge_status":2} gives
                    // "review".
                    int judge_status = jsonObject.optInt("judge_status", 0);

                    isPass =  judge_status == 1;

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                data =  isPass ? "pass" : "review";

            } else if (resultCode == Activity.RESULT_CANCELED) {

                // Other result codes leave data empty, and the callback is still sent.
                data = "unentered";
            }

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data", data);

                mNativeMethodHelper.callBackToJsData("xb_wq_face_verify", jsonObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

}

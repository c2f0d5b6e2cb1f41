/*
 * Attached to Daka2Activity, it registers a runner for the attendance fix-status endpoint and
 * resumes a punch after face verification. setClassPunch must be called before the verification
 * screen opens. When the result with the FaceVertifyResult request code arrives, a pass reopens
 * the punch dialog for the stored punch.
 */
package com.garbenor.waiqing.face.plugin;

import android.app.Activity;
import android.content.Intent;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.ToastManager;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.daka.DakaClassPunch;
import com.garbenor.waiqing.face.FaceFunctionConfiguration;
import com.garbenor.waiqing.face.R;
import com.garbenor.waiqing.ui.daka.Daka2Activity;

public class DakaActivityPlugin extends ActivityPlugin<Daka2Activity> {
    /**
     * Held for one verification round trip and cleared once its result is handled.
     */
    private DakaClassPunch classPunch;

    public void setClassPunch(DakaClassPunch mClassPunch) {

        this.classPunch = mClassPunch;
    }

    @Override
    protected void onAttachActivity(final Daka2Activity activity) {
        super.onAttachActivity(activity);

        AndroidEventManager.getInstance()
                .registerEventRunner("/facerecognition/attendance/fixStatus",
                        new SimpleRunner("/facerecognition/attendance/fixStatus"));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FaceFunctionConfiguration.FaceVertifyResult.intValue()) {
            // A cancelled activity leaves isPass false and shows nothing; only an OK result that
            // reports no pass shows the exception toast.
            boolean isPass = false;
            if (resultCode == Activity.RESULT_OK) {

                isPass = data.getBooleanExtra("is_pass", false);
                if (!isPass) {
                    ToastManager.getInstance().show(R.string.face_daka_exception);
                }
            }

            if (isPass) {
                mActivity.showDakaDialog(classPunch, true);
            }
            // Cleared on every outcome so a later result cannot reuse an old punch.
            classPunch = null;
        }
    }
}

/*
 * Dialog button handler that starts face verification in "login" mode from the current activity.
 * It closes the given dialog once a FACE_OWN_LURU_OK event has run.
 */
package com.garbenor.waiqing.face.plugin;

import android.content.DialogInterface;

import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.face.FaceCameraActivity;
import com.garbenor.waiqing.face.FaceEventCode;
import com.garbenor.waiqing.face.FaceXDialog;

class FaceVerifyClickListener implements DialogInterface.OnClickListener {

    final MainActivityPlugin plugin;
    final FaceXDialog dialog;

    FaceVerifyClickListener(MainActivityPlugin plugin, FaceXDialog dialog) {
        this.plugin = plugin;
        this.dialog=dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The current activity must be a BaseActivity, or the cast throws ClassCastException.
        FaceCameraActivity.lauchFaceVertify((BaseActivity) ActivityLaunchManager.getInstance().getCurrentActivity(), "login", 1);
        // One-shot listener, added again on each click. Each copy dismisses the dialog at most
        // once.
        AndroidEventManager.getInstance().addEventListenerOnce(FaceEventCode.FACE_OWN_LURU_OK, new EventManager.OnEventListener() {
            @Override
            public void onEventRunEnd(Event event) {
                // Guards against dismissing a dialog that is already closed.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }
}

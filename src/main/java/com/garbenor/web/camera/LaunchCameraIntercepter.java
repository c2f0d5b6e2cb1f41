/*
 * Declares a hook that gets the chooser, activity, save directory and request code, and returns a
 * boolean.
 */
package com.garbenor.web.camera;

import android.app.Activity;

import com.garbenor.common.choose.ChooseProvider;

public interface LaunchCameraIntercepter {
    boolean interceptLaunchCamera(ChooseProvider chooseProvider,Activity activity,String saveDir,int requestCode);
}

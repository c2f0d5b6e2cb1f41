/*
 * Declares a listener, also an AppBaseListener, that gets the chooser, activity, result Intent and
 * a string-keyed map after a camera photo and returns a boolean.
 */
package com.garbenor.web.camera;

import android.app.Activity;
import android.content.Intent;

import com.garbenor.common.choose.ChooseProvider;
import com.garbenor.core.module.AppBaseListener;

import java.util.HashMap;

public interface LaunchCameraActivityResultIntercepter extends AppBaseListener {
    boolean handleCameraPhotoResult(ChooseProvider chooseProvider, Activity activity, Intent data, HashMap<String,Object> map);
}

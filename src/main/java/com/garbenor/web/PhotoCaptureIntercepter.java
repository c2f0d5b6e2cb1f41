/*
 * Declares a photo-capture hook that combines camera launch, camera activity result and app
 * listener callbacks.
 */
package com.garbenor.web;

import com.garbenor.core.module.AppBaseListener;
import com.garbenor.web.camera.LaunchCameraActivityResultIntercepter;
import com.garbenor.web.camera.LaunchCameraIntercepter;

public interface PhotoCaptureIntercepter extends LaunchCameraIntercepter, AppBaseListener, LaunchCameraActivityResultIntercepter {
}

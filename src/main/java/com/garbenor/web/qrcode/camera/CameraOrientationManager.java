/*
 * Keeps one shared OrientationEventListener on the application context and turns its raw angles
 * into a rounded device orientation. Each sensor angle is shifted by 90 degrees and rounded
 * through CameraUtil.roundOrientation. Registered listeners are told only when the rounded value
 * differs from mLastOrientation. getRotation combines that last value with the current
 * configuration and camera 0's facing to give a rotation. Listeners get events only between enable
 * and disable.
 */
package com.garbenor.web.qrcode.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.view.OrientationEventListener;

import com.garbenor.core.XApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 类说明 ：对于android的屏幕方向判断，我们都是调用getResources().getConfiguration().orientation=
 * Configuration.ORIENTATION_LANDSCAPE; 但是这种判断不会跟随加速器的变化而变化，注：这里说的加速器是重力加速器
 * 所以必须新添加实时获取当前真实的屏幕方向
 */
public class CameraOrientationManager {

    static final String tag = "CameraOrientationManager";
    Context mContext;
    List<OrientationchangedListener> mOrientationchangedListeners;
    OrientationEventListener mOrientationListener;
    int mLastOrientation; // 上一次角度

    private static CameraOrientationManager sInstance;

    /**
     * Created lazily on the first call and reused afterwards, so every caller shares the one
     * sensor listener and listener list.
     */
    public static CameraOrientationManager get() {
        if (sInstance == null) {
            sInstance = new CameraOrientationManager();
        }
        return sInstance;
    }

    private CameraOrientationManager() {
        mContext = XApplication.getApplication();
        mOrientationListener = new OrientationEventListener(mContext) {
            @Override
            public void onOrientationChanged(int orientation) {
                // ORIENTATION_UNKNOWN passes through unshifted, while a raw angle such as 270
                // becomes 360 before rounding.
                if (orientation != ORIENTATION_UNKNOWN) {
                    orientation += 90;
                }
                int roundedOrientation = CameraUtil.roundOrientation(orientation);
                // mLastOrientation starts at 0, so a first reading that rounds to 0 notifies
                // nobody.
                if (roundedOrientation != mLastOrientation) {
                    mLastOrientation = roundedOrientation;
                    onOrientationchanged(roundedOrientation);
                }
            }
        };
    }

    /**
     * 开始监听方向
     */
    public void enable() {
        mOrientationListener.enable();
    }

    /**
     * 停止监听方向
     */
    public void disable() {
        mOrientationListener.disable();
    }

    public void enable(OrientationchangedListener l) {
        addOrientationchangedListener(l);
        enable();
    }

    public void disable(OrientationchangedListener l) {
        // Stops the one shared sensor listener, so every other registered listener also stops
        // receiving events until enable is called again.
        disable();
        removeOrientationchangedListener(l);
    }

    public void onOrientationchanged(int lastOrientation) {
        if (mOrientationchangedListeners != null) {
            // Listeners run while this list is being iterated, so a listener must not add or
            // remove listeners from inside its callback.
            for (OrientationchangedListener orientationchangedListener : mOrientationchangedListeners) {
                orientationchangedListener.onOrientationchanged(lastOrientation);
            }
        }
    }

    public int getOrientation() {
        return mLastOrientation;
    }

    public int getRotation() {

        int orientation = 0;
        int cameraid = 0;
        int rotation = 0;

        // A landscape configuration yields 0. Otherwise the result depends on the platform level
        // and the last sensor orientation, and it stays 0 when that orientation is
        // ORIENTATION_UNKNOWN.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rotation = 0;
        } else {
            if (Build.VERSION.SDK_INT > 9) {
                // We need to take into account how the device is rotated to
                // get the correct picture
                // orientation.
                if (mLastOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraid, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        // For example, camera orientation 270 with last orientation 90 gives (270
                        // + 90 + 90) % 360 = 90, so the rotation is (360 - 90) % 360 = 270.
                        orientation = (info.orientation + mLastOrientation + 90) % 360;
                        rotation = (360 - orientation) % 360;
                    } else {
                        rotation = mLastOrientation;
                    }
                }
            } else {
                rotation = 90;
            }
        }
        return rotation;
    }

    public void addOrientationchangedListener(OrientationchangedListener l) {
        if (mOrientationchangedListeners == null) {
            mOrientationchangedListeners = new ArrayList<OrientationchangedListener>();
        }
        // Duplicates are kept, so a listener added twice is notified twice and needs two removals.
        mOrientationchangedListeners.add(l);
    }

    public void removeOrientationchangedListener(OrientationchangedListener l) {
        if (mOrientationchangedListeners != null) {
            mOrientationchangedListeners.remove(l);
        }
    }

    public void clearOrientationchangedListener() {
        if (mOrientationchangedListeners != null) {
            mOrientationchangedListeners.clear();
        }
    }

    public interface OrientationchangedListener {
        public void onOrientationchanged(int lastOrientation);
    }
}

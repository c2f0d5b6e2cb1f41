/*
 * Keeps the screen size and status bar height in static fields so later calls reuse them.
 * getScreenSize only ever enlarges one shared Point and returns that same instance.
 * getStatusBarHeight measures once, from the window's visible frame or else from the platform
 * dimension, then keeps returning the cached value.
 */
package com.garbenor.web.testview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class Utils {

    private final static Point screenSize = new Point();

    public static Point getScreenSize(Activity activity) {
        if (activity == null) {
            return screenSize;
        } else {
            WindowManager windowManager =
                    (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) return screenSize;

            DisplayMetrics dm = new DisplayMetrics();
            Display display = windowManager.getDefaultDisplay();
            if (display == null) return screenSize;
            display.getMetrics(dm);

            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // A zero or negative area means the metrics are unusable, so the last known size is
            // kept.
            if (width * height <= 0) return screenSize;
            // Both fields are overwritten when either one grows, e.g. stored 1080x1920 and new
            // 1920x1080 give 1920x1080.
            if (width > screenSize.x || height > screenSize.y) {
                screenSize.set(width, height);
            }
            return screenSize;
        }
    }

    private static int statusBarHeight;

    public static int getStatusBarHeight(final Context context) {
        // Zero means not yet measured, so a cached positive height skips the lookups.
        if (statusBarHeight <= 0) {
            Rect frame = new Rect();
            ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            statusBarHeight = frame.top;
        }
        /* 解决frame.top = 0 的情况 */
        if (statusBarHeight <= 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(o).toString());
                statusBarHeight = context.getResources().getDimensionPixelSize(x);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return statusBarHeight;
    }
}

/*
 * Adds a draggable round button to an activity's content window and starts a navigation export
 * when the button is tapped. show attaches the button and first calls remove, so an earlier button
 * is detached. The inner touch listener moves the button once a touch travels past a small
 * threshold. A release without dragging calls NavigationExporter.exportCurrentScreen for the same
 * activity.
 */
package com.garbenor.library.debug;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DebugExportFloatButton {

    private Activity mActivity;
    private TextView mButton;

    public void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Detaching first keeps at most one button per instance, even when show is called again
        // for a different activity.
        remove();
        mActivity = activity;

        mButton = new TextView(activity);
        mButton.setText("导出");
        mButton.setTextColor(0xFFFFFFFF);
        mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        mButton.setGravity(Gravity.CENTER);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0xAA336699);
        mButton.setBackground(bg);

        // All sizes go through dp, so the button stays 48 density-independent pixels across
        // densities; at density 2.0 that is 96 pixels.
        int size = dp(activity, 48);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.rightMargin = dp(activity, 16);
        params.bottomMargin = dp(activity, 80);

        mButton.setOnTouchListener(new DragTouchListener(activity));
        // addContentView adds the button next to the existing layout in the window's content
        // container, so it sits over the screen's views.
        activity.getWindow().addContentView(mButton, params);
    }

    public void remove() {
        if (mButton != null && mButton.getParent() != null) {
            ((ViewGroup) mButton.getParent()).removeView(mButton);
        }
        // Clearing both references lets a later show start fresh and releases the activity.
        mButton = null;
        mActivity = null;
    }

    private static int dp(Activity activity, int value) {
        // Example: 16 dp at density 2.75 gives 44.0, which rounds to 44 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private class DragTouchListener implements View.OnTouchListener {
        private final Activity activity;
        private float downX;
        private float downY;
        private float dX;
        private float dY;
        private boolean dragging;

        DragTouchListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // dX and dY hold the offset between the view's position and the finger, so
                    // adding them to later raw coordinates keeps the same grab point under the
                    // finger.
                    dX = v.getX() - event.getRawX();
                    dY = v.getY() - event.getRawY();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(event.getRawX() - downX);
                    float dy = Math.abs(event.getRawY() - downY);
                    // Movement of more than 8 pixels on either axis from the down point makes the
                    // gesture a drag; dragging then stays true until the next ACTION_DOWN.
                    if (dx > 8 || dy > 8) {
                        dragging = true;
                    }
                    if (dragging) {
                        v.setX(event.getRawX() + dX);
                        v.setY(event.getRawY() + dY);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // Only a release that never crossed the threshold counts as a tap and starts
                    // the export.
                    if (!dragging) {
                        NavigationExporter.exportCurrentScreen(activity);
                    }
                    return true;
            }
            // Other actions such as ACTION_CANCEL are not consumed and leave dragging unchanged.
            return false;
        }
    }
}

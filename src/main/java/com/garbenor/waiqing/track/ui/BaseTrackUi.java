/*
 * Base for the tracking screen's overlays, holding the service, host activity and record id. It
 * layers views onto the activity's content area for an add-entry menu, a full-screen stopping
 * indicator and a bottom pause tip. Subclasses supply resume, pause and hidePopupWindow. Stopping
 * shows the indicator, hides the popup and asks TrackService to end the track. When that call
 * reports back, no sooner than 3 seconds after the request, it opens the track detail or toasts
 * the error and then raises the close-activity event. release hides the popup and the pause tip
 * and marks the instance released.
 */
package com.garbenor.waiqing.track.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.TrackEventCode;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.FileLogger;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.TrackDetailActivity;
import com.garbenor.waiqing.track.TrackService;
import com.garbenor.waiqing.track.activity.RemarkFillActivity;
import com.garbenor.waiqing.track.activity.plugin.AutoAddSignForBaiFangPlugin;
import com.garbenor.waiqing.track.activity.plugin.AutoAddSignForStoreSignPlugin;
import com.garbenor.waiqing.track.listener.TrackStopProgressListener;
import com.garbenor.waiqing.ui.SimpleViewHolder;

public abstract class BaseTrackUi {
    protected TrackService trackService;
    protected BaseActivity activity;
    protected int recordId;
    /**
     * Non-null only while the stopping overlay is attached; this keeps createStopingWindow from
     * adding a second copy.
     */
    private View stopingView;
    private boolean release;
    public boolean hasePauseNotify;
    /**
     * Non-null only while the add-entry menu is attached.
     */
    private View editListView;
    /**
     * Non-null only while the pause tip is shown, which guards against adding a second tip.
     */
    private ViewGroup viewStopTip;
    private ViewGroup dialogView;

    public BaseTrackUi(TrackService trackService, BaseActivity activity, int recordId,boolean hasePauseNotify) {
        this.trackService = trackService;
        this.activity = activity;
        this.recordId = recordId;

        release = false;
        this.hasePauseNotify = hasePauseNotify;

        // An overridable hook called from the constructor, so a subclass override runs before that
        // subclass's own field initialisers and constructor body.
        showPopupWindow();
    }

    public abstract void resume();

    public abstract void pause();

    public void stop(boolean stopMannual) {
        doStop(stopMannual);
    }

    public void release() {
        hidePopupWindow();
        hidePauseTip();
        release = true;
    }

    public boolean isRelease() {
        return release;
    }

    protected void showPopupWindow() {

    }

    public abstract void hidePopupWindow();

    protected void showEditListWindow() {
        // Removing any existing menu first keeps at most one attached when this is called
        // repeatedly.
        closeEditListWindow();
        editListView = LayoutInflater.from(trackService).inflate(R.layout.view_track_float_edit_list, null, false);
        SimpleViewHolder holder = new SimpleViewHolder(editListView);
        holder.setText(R.id.tv_bf, R.string.track_add_visit);
        holder.setText(R.id.tv_xd, R.string.track_add_xundian);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        activity.getWindow().addContentView(editListView, layoutParams);

        // A clickable root consumes taps, so touches do not fall through to views under the
        // full-screen overlay.
        editListView.setClickable(true);
        editListView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeEditListWindow();
            }
        });
        // Entries whose feature code is not bought are hidden along with their companion views;
        // the same codes are passed below when launching each fill screen.
        if (!FunctionManager.getInstance().isBuy("25")) {
            editListView.findViewById(R.id.xd).setVisibility(View.GONE);
            editListView.findViewById(R.id.xd_).setVisibility(View.GONE);
        }
        if (!FunctionManager.getInstance().isBuy("8")) {
            editListView.findViewById(R.id.bf).setVisibility(View.GONE);
            editListView.findViewById(R.id.bf_).setVisibility(View.GONE);
        }
        editListView.findViewById(R.id.bz).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeEditListWindow();
                // Each action closes the menu before launching, so the overlay is gone when the
                // user returns.
                RemarkFillActivity.launch(activity,String.valueOf(recordId));
            }
        });
        editListView.findViewById(R.id.xd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeEditListWindow();
                Bundle bundle = new Bundle();
                bundle.putString("record_id", String.valueOf(recordId));
                // The fill screen receives the record id, a data_type ("1" here, "2" for the other
                // entry) and a plugin class name.
                bundle.putString("data_type", "1");

                SystemUtils.addPluginClassName(bundle, AutoAddSignForStoreSignPlugin.class);

                FunUtils.launchFillActivity(activity, "25", bundle);
            }
        });
        editListView.findViewById(R.id.bf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeEditListWindow();
                Bundle bundle = new Bundle();
                SystemUtils.addPluginClassName(bundle, AutoAddSignForBaiFangPlugin.class);
                bundle.putString("record_id", String.valueOf(recordId));
                bundle.putString("data_type", "2");
                FunUtils.launchFillActivity(activity, "8", bundle);
            }
        });
    }

    /**
     * Returns true only when a menu was attached and removed; returns false when none was shown.
     */
    public boolean closeEditListWindow() {
        if (editListView != null) {
            ((ViewGroup) editListView.getParent()).removeView(editListView);
            editListView = null;
            return true;
        }
        return false;
    }

    public void doStop(boolean mannual) {
        // The stopping overlay is attached before the popup is hidden and before TrackService.end
        // runs, so it covers the whole stop.
        createStopingWindow();
        hidePopupWindow();

        FileLogger.getInstance("Track").log("TrackFloatUi(%s) doStop end", recordId);

        // Start time used to enforce the 3-second minimum display of the stopping overlay.
        final long tCurrent = System.currentTimeMillis();
        TrackService.end(mannual, new TrackStopProgressListener(this) {
            @Override
            public void onCompleted(final String trackId) {
                // keep the stopping view visible for at least 3 seconds
                long l = Math.max(0, 3000 - (System.currentTimeMillis() - tCurrent));
                // Delay examples: a stop finishing after 1200 ms waits another 1800 ms, and one
                // taking 5000 ms gives max(0, -2000) = 0, so it runs at once.
                XApplication.getMainThreadHandler().postDelayed(
                        () -> {
                            // If the host activity was destroyed during the stop, the detail
                            // screen is launched from the application context instead.
                            BaseActivity activity = getAvailableActivity();
                            if (activity != null) {
                                TrackDetailActivity.launchActivity(activity, trackId);
                            } else {
                                TrackDetailActivity.launchActivity(WQApplication.getApplication().getApplicationContext(), trackId);
                            }
                            closeStopingWindow();
                            AndroidEventManager.getInstance().runEvent(TrackEventCode.TRACK_CLOSE_ACTIVITY);
                        }
                        , l);

            }

            @Override
            public void onFail(String failType, final String error) {
                // Failure uses the same 3-second floor but opens no detail screen; it only toasts
                // the error and closes the screen.
                long l = Math.max(0, 3000 - (System.currentTimeMillis() - tCurrent));
                XApplication.getMainThreadHandler().postDelayed(
                        () -> {
                            ToastManager.getInstance().show(error);
                            closeStopingWindow();
                            AndroidEventManager.getInstance().runEvent(TrackEventCode.TRACK_CLOSE_ACTIVITY);
                        }
                        , l);
            }

            @Override
            public void onProgressChange(String progressTip, int step) {
            }
        });
    }

    private void createStopingWindow() {
        // At most one stopping overlay exists at a time.
        if (stopingView != null) {
            return;
        }
        stopingView = LayoutInflater.from(trackService).inflate(R.layout.view_track_float_stoping, null, false);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        activity.getWindow().addContentView(stopingView, layoutParams);
    }

    public boolean isDialogShow() {
        return dialogView != null;
    }

    /**
     * Does nothing when no overlay is attached, so both stop callbacks and other callers may call
     * it repeatedly.
     */
    public void closeStopingWindow() {
        if (stopingView != null) {
            ((ViewGroup) stopingView.getParent()).removeView(stopingView);
            stopingView = null;
        }
    }

    /**
     * Returns the host only when it exists and is not destroyed; otherwise returns null.
     */
    private BaseActivity getAvailableActivity() {
        if (activity != null) {
            if (!activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    protected void showPauseTip(int y) {
        if (viewStopTip != null) {
            return;
        }
        viewStopTip = (ViewGroup) LayoutInflater.from(trackService).inflate(R.layout.view_track_stop_tip, null, false);
        new SimpleViewHolder(viewStopTip);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        // A y of zero or less selects a default 178 dp margin converted to pixels; a positive y is
        // used directly as a pixel margin.
        layoutParams.bottomMargin = y <= 0 ? SystemUtils.dipToPixel(trackService, 178) : y;
        // Unlike the other overlays, this one is attached through activity.addContentView,
        // anchored at the bottom with wrap-content height.
        activity.addContentView(viewStopTip, layoutParams);
        viewStopTip.findViewById(R.id.im_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ViewGroup) viewStopTip.getParent()).removeView(viewStopTip);
                viewStopTip = null;
                // Only this tap raises TRACK_PAUSE_TIP_CLOSE; hidePauseTip removes the tip without
                // raising the event.
                AndroidEventManager.getInstance().runEvent(TrackEventCode.TRACK_PAUSE_TIP_CLOSE);
            }
        });
    }

    protected void hidePauseTip() {
        if (viewStopTip != null) {
            ((ViewGroup) viewStopTip.getParent()).removeView(viewStopTip);
            viewStopTip = null;
        }
    }
}

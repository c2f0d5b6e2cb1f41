/*
 * Shows a live tracking map and relays each TrackService event to a list of UI plugins, while also
 * acting as the navigation page's view listener and info callback. onCreate reads the route
 * extras, builds and attaches the plugins, registers the service listener and starts TrackService
 * when it is not running. Lifecycle and map events are forwarded to every plugin in list order.
 * onStartNavi sends a record-add request; when it succeeds, a track record starts under the
 * returned id. The static TrackService.mTrackRealTimeCreated flag is set in onCreate and cleared
 * on back, finish and destroy.
 */
package com.garbenor.waiqing.track.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TrackEventCode;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapRouteActivity;
import com.amap.api.navi.INaviInfoCallback;
import com.amap.api.navi.model.AMapNaviLocation;
import com.garbenor.compat.ServiceCompat;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.TrackFloatUi;
import com.garbenor.waiqing.track.TrackService;
import com.garbenor.waiqing.track.activity.plugin.trackrealtime.GpsStatusPlugin;
import com.garbenor.waiqing.track.activity.plugin.trackrealtime.StartTrackPlugin;
import com.garbenor.waiqing.track.activity.plugin.trackrealtime.TrackMapUiPlugin;
import com.garbenor.waiqing.track.activity.plugin.trackrealtime.UiPlugin;
import com.garbenor.waiqing.track.entity.SubjectDTO;
import com.garbenor.waiqing.track.entity.TrackDetailDTO;
import com.garbenor.waiqing.track.entity.TrackLocationInfoPO;
import com.garbenor.waiqing.track.entity.TrackSignPO;
import com.garbenor.waiqing.track.listener.TrackServerListener;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Most of the navigation callbacks below are empty; only onStartNavi, onExitPage and
 * getCustomNaviBottomView do work.
 */
public class TrackRealtimeActivity extends XMapActivity implements AMapNaviViewListener, INaviInfoCallback
{
    private TextView tvTitle;

    /**
     * Iterated by every forwarding loop; removeUiPlugin swaps in a new list instead of editing
     * this one.
     */
    private List<UiPlugin> uiPlugins = new ArrayList<>();

    private TrackService trackService;

    public void setTrackService(TrackService trackService) {
        this.trackService = trackService;
    }

    private TextView tvSign;

    /**
     * Created on demand by createFloatUi; onExitPage uses whether it is null to choose which exit
     * branch runs.
     */
    private TrackFloatUi trackFloatUi = null;

    /**
     * These three route values come only from the launching intent in onCreate and are exposed to
     * plugins through the getters below.
     */
    private boolean isRequestRoute = false;

    private XLatLng toLocation;

    private String toDesc;

    public boolean isRequestRoute() {
        return isRequestRoute;
    }

    public XLatLng getToLocation() {
        return toLocation;
    }

    public String getToDesc() {
        return toDesc;
    }

    /**
     * Copies, removes and replaces the list, so a for-each loop already running over the old list
     * keeps iterating it unchanged; a plugin can remove itself inside a callback without a
     * ConcurrentModificationException.
     */
    public void removeUiPlugin(UiPlugin uiPlugin) {
        List<UiPlugin> uiPluginList = new LinkedList<>(uiPlugins);
        uiPluginList.remove(uiPlugin);
        uiPlugins = uiPluginList;
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
        super.onInitAttribute(attribute);
        attribute.mHasTitle = false;
        attribute.mActivityLayoutId = R.layout.activity_track_map;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvTitle = findViewById(R.id.tvTitle);

        // A missing extra gives false for the flag and null for the location and description.
        isRequestRoute = getIntent().getBooleanExtra("isRequestRoute", false);
        toLocation = (XLatLng) getIntent().getSerializableExtra("toLocation");
        toDesc = getIntent().getStringExtra("toDesc");

        // Static flag shared with TrackService; cleared again in onBackPressed, finish and
        // onDestroy.
        TrackService.mTrackRealTimeCreated = true;

        PermissionManager.getInstance().checkAndRequestLocation(this);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        uiPlugins.add(new GpsStatusPlugin());
        uiPlugins.add(new TrackMapUiPlugin());
        // The start plugin is added only when the intent has no "id" extra, and at most once;
        // onStartNavi and onExitPage use startTrackPlugin directly.
        if (!getIntent().hasExtra("id")&&startTrackPlugin==null){
            startTrackPlugin = new StartTrackPlugin();
            uiPlugins.add(startTrackPlugin);
        }


        // Plugins attach in insertion order, after the whole list is built.
        for (UiPlugin uiPlugin : uiPlugins) {
            uiPlugin.onAttachActivity(this);
        }

        // Registered before the service may be started below; it is removed in onDestroy.
        TrackService.addTrackChangeListener(trackServerListener);

        // The foreground service is started only when isRun() returns null.
        if (TrackService.isRun() == null) {
            FileLogger.getInstance("Track").log("TrackRealTimeActivity start service");
            Intent intent = new Intent(this, TrackService.class);
            ServiceCompat.startForegroundService(this, intent, true);
        }
        if (trackFloatUi!=null){
            tvTitle.setText("");
        }
        // The close event is handled in onEventRunEnd, which finishes the activity.
        addAndManageEventListener(TrackEventCode.TRACK_CLOSE_ACTIVITY);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While a record is running under navigation, FLAG_ACTIVITY_REORDER_TO_FRONT brings an
        // existing route activity instance in the task forward instead of stacking a new one.
        if (TrackService.isStartTrackRecord() && TrackService.isNavigation()) {
            Intent intent = new Intent(this, AmapRouteActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * Each service callback is passed to every plugin in list order; sign and status changes also
     * update views owned here.
     */
    private final TrackServerListener trackServerListener = new TrackServerListener() {

        @Override
        public void onServerInit(TrackService trackService) {
            for (UiPlugin uiPlugin : uiPlugins) {
                uiPlugin.onServerInit(trackService);
            }
        }

        @Override
        public void onGpsChanged(TrackService trackService) {
            for (UiPlugin uiPlugin : uiPlugins) {
                uiPlugin.onGpsChanged(trackService);
            }
        }

        @Override
        public void onLocateChange(TrackService trackService, XLocation xLocation) {
            for (UiPlugin uiPlugin : uiPlugins) {
                uiPlugin.onLocateChange(trackService,xLocation);
            }
        }

        @Override
        public void onStartTrackRecord(TrackService trackService) {
            for (UiPlugin uiPlugin : uiPlugins) {
                uiPlugin.onStartTrackRecord(trackService);
            }
        }

        @Override
        public void onTrackChanged(TrackService trackService, List<TrackDetailDTO.Points> unShifted, List<TrackLocationInfoPO> shifted, List<TrackLocationInfoPO> unShiftedLocation) {
            for (UiPlugin uiPlugin : uiPlugins) {
                uiPlugin.onTrackChanged(trackService, unShifted, shifted, unShiftedLocation);
            }
        }

        @Override
        public void onSignChanged(TrackService trackService, List<TrackSignPO> list) {
            for (UiPlugin uiPlugin : uiPlugins) {
                uiPlugin.onSignChanged(trackService, list);
            }
            // tvSign exists only after createCustomNaviBottomView has run; for a list of 3 signs
            // the formatted count string receives 3.
            if (tvSign != null) {
                tvSign.setText(getString(R.string.track_byway_count, list.size()));
            }
        }

        @Override
        public TrackFloatUi createFloatUi(TrackService trackService, Integer type) {

            // At most one live float UI per activity: the same instance is returned until it is
            // released, then a fresh one is built.
            if (trackFloatUi == null || trackFloatUi.isRelease()) {
                trackFloatUi = new TrackFloatUi(trackService, type, TrackRealtimeActivity.this);
            }
            return trackFloatUi;
        }

        @Override
        public void onStatusChanged(TrackService trackService) {

            // Refreshes both float UI panels on any status change; nothing happens before the
            // float UI exists.
            if (trackFloatUi != null) {
                trackFloatUi.updateBottomView();
                trackFloatUi.updateTopView();
            }

        }
    };


    private StartTrackPlugin startTrackPlugin;
    private int recordId;
    private SubjectDTO subject;

    /**
     * Only stores the subject; the record is actually created in onStartNavi, which reads
     * subject.getId().
     */
    public void startTrackRecord(SubjectDTO subject) {
        this.subject = subject;
    }

    @Override
    public void onMapLoaded() {
        super.onMapLoaded();
        for (UiPlugin uiPlugin : uiPlugins) {
            uiPlugin.onMapLoaded();
        }
    }

    @Override
    protected void setUpMapIfNeeded() {
        super.setUpMapIfNeeded();
        // After the base map setup, rotation, compass and tilt are switched off.
        getMap().getUiSettings().setRotateGesturesEnabled(false);
        getMap().getUiSettings().setCompassEnabled(false);
        getMap().getUiSettings().setTiltGesturesEnabled(false);
    }

    @Override
    protected void onDestroy() {
        // Detach the listener first so no service callback reaches plugins that are being
        // destroyed, then let the service end itself if recording never started.
        super.onDestroy();
        FileLogger.getInstance("Track").log("TrackRealtimeActivity onDestroy");
        TrackService.removeTrackChangeListener(trackServerListener);
        TrackService.endIfUnStart();
        for (UiPlugin uiPlugin : uiPlugins) {
            uiPlugin.onDestroy();
        }
        TrackService.mTrackRealTimeCreated = false;
        // The float UI is released through the service, which also covers the null case of a float
        // UI never created.
        TrackService.releaseTrackFloatUi(trackFloatUi);

    }

    @Override
    protected void onResume() {
        super.onResume();
        for (UiPlugin uiPlugin : uiPlugins) {
            uiPlugin.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (UiPlugin uiPlugin : uiPlugins) {
            uiPlugin.onPause();
        }


    }


    @Override
    public void onBackPressed() {
        // When the service consumes the back press, the activity stays open and the created flag
        // is left set.
        if (!TrackService.interruptBackPressed()) {
            TrackService.mTrackRealTimeCreated = false;
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Clears the flag on any finish path, including the close event below.
        super.finish();

        TrackService.mTrackRealTimeCreated = false;
    }

    @Override
    public void onEventRunEnd(Event event) {
        // Finish on the close event before the base class handles it.
        if (event.getEventCode() == TrackEventCode.TRACK_CLOSE_ACTIVITY) {
            finish();
        }
        super.onEventRunEnd(event);
    }

    public void onArriveDestination(boolean bool) {
    }

    public void onArrivedWayPoint(int i) {
    }

    public void onBroadcastModeChanged(int i) {
    }

    public void onCalculateRouteFailure(int i) {
    }

    public void onCalculateRouteSuccess(int[] ints) {

    }

    public void onDayAndNightModeChanged(int i) {
    }

    public void onGetNavigationText(String s) {
    }

    public void onInitNaviFailure() {
    }

    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {
    }

    public void onLockMap(boolean bool) {
    }

    @Override
    public void onMapTypeChanged(int mapType) {

    }

    public boolean onNaviBackClick() {
        return false;
    }

    public void onNaviCancel() {
    }

    public void onNaviDirectionChanged(int i) {
    }

    public void onNaviMapMode(int i) {
    }

    public void onNaviSetting() {
    }

    public void onNaviTurnClick() {
    }

    public void onNaviViewLoaded() {
    }

    public void onNaviViewShowMode(int i) {
    }

    public void onNextRoadClick() {
    }

    public void onReCalculateRoute(int i) {
    }

    @Override
    public void onScaleAutoChanged(boolean b) {

    }

    public void onScanViewButtonClick() {
    }

    /**
     * Builds the add-record request from the last known location and the subject chosen in
     * startTrackRecord, with record_type "2", the same type passed when the record starts on
     * success.
     */
    public void onStartNavi(int i) {
        final XLocation bdlocation = XLocationManager.getLastKnownLocation();
        HashMap<String, String> hm = new HashMap<>();
        hm.put("start_lng", String.valueOf(bdlocation.getLongitude()));
        hm.put("start_lat", String.valueOf(bdlocation.getLatitude()));
        hm.put("subject_id", subject.getId());
        hm.put("record_type", "2");

        AndroidEventManager.getInstance().pushEventEx("/drivingreimbursement/record/add", new EventManager.OnEventListener() {
            @Override
            public void onEventRunEnd(Event event) {
                // The response can arrive after the activity is gone; no views or plugins are
                // touched then.
                if (isDestroyed()||isFinishing()){
                    return;
                }
                dismissXProgressDialog();
                if (event.isSuccess()) {
                    int id;
                    try {
                        // A cast failure or missing "id" throws here and is caught, so execution
                        // falls through to the failure handling below, which shows the event's
                        // fail message.
                        id = ((JSONObject) event.getReturnParamAtIndex(0)).getInt("id");
                        recordId = id;

                        tvTitle.setText("");
                        startTrackPlugin.removeStartView(TrackRealtimeActivity.this);

                        // The service returned by startTrackRecord becomes this activity's
                        // trackService.
                        setTrackService(TrackService.startTrackRecord(subject, id, "2", true));

                        ToastManager.getInstance(XApplication.getApplication()).show(R.string.track_start_ok);
                        // Returning skips the reset path, so the route page stays open on success.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // On failure, closes the route page, resets the start plugin and enables its
                // seekbar again for another attempt.
                AmapNaviPage.getInstance().exitRouteActivity();
                startTrackPlugin.reset();
                startTrackPlugin.starting = false;
                WUtils.setViewEnable(startTrackPlugin.seekbar, true);
                ToastManager.getInstance(XApplication.getApplication()).show(event.getFailMessage());

            }
        }, hm);
    }

    public void onStopSpeaking() {
    }

    @Override
    public void onStrategyChanged(int i) {

    }

    /**
     * Exit code 2 with no float UI resets the start controls; code 1 with a float UI closes the
     * route page and stops the track. Any other code only dismisses the progress dialog.
     */
    public void onExitPage(int i) {

        Log.d("TrackRealtimeActivity", "onExitPage: " + i);


        dismissXProgressDialog();
        if (i == 2 && trackFloatUi == null) {//未开始导航
            startTrackPlugin.reset();
            startTrackPlugin.starting = false;
            WUtils.setViewEnable(startTrackPlugin.seekbar, true);
        } else if (i == 1 && trackFloatUi != null) {
            AmapNaviPage.getInstance().exitRouteActivity();
            trackFloatUi.stopTrack();


        }
    }

    @Override
    public View getCustomNaviView() {
        return null;
    }

    @Override
    public View getCustomNaviBottomView() {
        return createCustomNaviBottomView();
    }

    @Override
    public View getCustomMiddleView() {
        return null;
    }

    /**
     * Builds the bottom bar shown on the navigation page and stores its sign count view in tvSign,
     * which onSignChanged then updates.
     */
    private View createCustomNaviBottomView() {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        View view = LayoutInflater.from(this).inflate(R.layout.view_track_check, ll, false);
        tvSign = view.findViewById(R.id.tv_sign);
        LinearLayout llSign = view.findViewById(R.id.ll_sign);
        llSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recordId is 0 until onStartNavi succeeds, so a tap before that passes "0".
                EditTrackActivity.launch(TrackRealtimeActivity.this, recordId + "");
            }
        });
        ImageView btnBack = view.findViewById(R.id.iv_small);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target activity is resolved from the class name kept by TrackService, and
                // MainActivity is used when none is recorded.
                String preActivity = TrackService.getPreviousActivityName();
                Class cls = null;
                if (preActivity != null) {
                    try {
                        cls = Class.forName(preActivity);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                } else {
                    cls = MainActivity.class;
                }

                Intent intent = new Intent(TrackRealtimeActivity.this, cls);
                // Reordering to the front reuses an existing instance of the target activity and
                // leaves this activity in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        // The inflated view fills the width inside a centered vertical wrapper, which gets
        // matching layout params before it is returned.
        ll.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(layoutParams);
        return ll;


    }
}

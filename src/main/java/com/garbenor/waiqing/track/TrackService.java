/*
 * Runs a foreground Android service that records a driving track, kept as a process-wide singleton
 * and driven through static methods: start, pause, resume, end and interrupt. GPS fixes from the
 * location manager, or AMap navigation updates when the record is in navigation mode, go into
 * point buffers; these are smoothed in batches, measured and passed to a SyncUpHelper for storage
 * and upload. Registered TrackServerListeners hear about every state, position, GPS and sign
 * change, and the float UIs they create are driven through one wrapper. The service must already
 * be created before startTrackRecord has any effect, and ending a record goes through stopSelf and
 * then onDestroy.
 */
package com.garbenor.waiqing.track;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.LocationListener;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.TrackEventCode;
import com.amap.api.maps.AMapException;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.evgenii.jsevaluator.JsEvaluator;
import com.google.gson.Gson;
import com.garbenor.common.UserSharedPreferenceDefine;
import com.garbenor.compat.NotificationCompat;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.map.MapException;
import com.garbenor.map.MapUtils;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.map.impl.gd.GDLocation;
import com.garbenor.map.impl.gd.GDLocationManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.track.activity.TrackRealtimeActivity;
import com.garbenor.waiqing.track.entity.SubjectDTO;
import com.garbenor.waiqing.track.entity.TrackDetailDTO;
import com.garbenor.waiqing.track.entity.TrackLocationInfoPO;
import com.garbenor.waiqing.track.entity.TrackSignPO;
import com.garbenor.waiqing.track.listener.TrackServerListener;
import com.garbenor.waiqing.track.listener.TrackStopProgressListener;
import com.garbenor.waiqing.track.listener.XGDLocationListener;
import com.garbenor.waiqing.track.ui.BaseTrackUi;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class TrackService extends Service implements TrackManager.ActivityListener, EventManager.OnEventListener,
        XLocationManager.OnGetLocationListener, AMapNaviListener {

    /**
     * Picks the branch in handle; while true, points are smoothed locally on the calling thread.
     */
    public static final boolean PointFilterUseLocal = true;
    public static final boolean test = false;
    private static String filterPointJS;
    /**
     * Created lazily by getLocationManager and shared by all service instances, so it survives
     * across onDestroy.
     */
    private static GDLocationManager locationManager;
    /**
     * The live service: set at the end of onCreate setup and cleared in onDestroy, so every static
     * entry point treats null as "service not running".
     */
    private static TrackService trackService;
    /**
     * Static so listeners registered before the service exists still get onServerInit once it is
     * created.
     */
    private static TrackServerListenerWrapper trackListeners = new TrackServerListenerWrapper();
    public static boolean mTrackRealTimeCreated = false;
    /**
     * Fixed for the whole record at startTrackRecord; it decides whether positions come from GPS
     * fixes or from navigation callbacks, and how distance is counted.
     */
    private static boolean isNavigation = false;

    /**
     * Lazy creation is not synchronized, so it relies on being called from one thread, as the
     * service lifecycle calls are.
     */
    public static XLocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = new GDLocationManager();
        }
        return locationManager;
    }

    /**
     * Returns only the committed distance in metres, without the raw points still waiting in the
     * unhandled buffer; runDistance adds those points in non-navigation mode.
     */
    public static long getRunDistance() {
        if (isRun() != null) {
            return isRun().mRunDistance;
        }
        return 0;
    }

    public static TrackService isRun() {
        return trackService;
    }

    public static boolean isNavigation() {
        return isNavigation;
    }

    ///开始记录
    public static TrackService startTrackRecord(SubjectDTO subjectDTO, int recordId, String source, boolean isNavigation) {
        return startTrackRecord(subjectDTO, recordId, 0, 0, null, null, false, source, isNavigation);
    }

    ///恢复记录，需要传入历史数据
    public static TrackService startTrackRecord(SubjectDTO subjectDTO, final int recordId, final long startRuntimeMillis,
                                                final long startRunDistance, final List<TrackDetailDTO.Points> historyPoints, List<TrackSignPO> signs, final boolean localHistory, String source, boolean isNavigation) {
        // Does nothing unless onCreate has already run, and never restarts a record that is in
        // progress; the caller gets null or the current service back.
        if (trackService == null || trackService.mStartTrackRecord) {
            FileLogger.getInstance("Track").log("TrackService(%s) startTrackRecord  ignore", recordId);
            return trackService;
        }
        FileLogger.getInstance("Track").log("TrackService(%s) startTrackRecord", recordId);
        TrackService.isNavigation = isNavigation;
        trackService.mStartTrackRecord = true;
        trackService.mPauseTrackRecord = false;
        trackService.id = recordId;
        // Each record starts at segment 1; resume increments it, so points after a pause belong to
        // a new line.
        trackService.line_id = 1;
        // New list objects rather than clear(), so lists already handed to listeners in an earlier
        // onTrackChanged are left untouched.
        trackService.historyHandledLocationInfo = new LinkedList<>();
        trackService.handledLocationInfo = new LinkedList<>();
        trackService.unHandledLocationInfo = new LinkedList<>();
        trackService.trackSigns.clear();

        //load from server data
        if (historyPoints != null && !historyPoints.isEmpty()) {
            trackService.historyHandledLocationInfo.addAll(historyPoints);
        }

        if (signs != null) {
            trackService.trackSigns.addAll(signs);
        }

        //apiRunTime and local runTime
        trackService.mRunTime = startRuntimeMillis;
        trackService.mRunDistance = startRunDistance;
        // Starting the running clock now means runTime() in the next line is startRuntimeMillis
        // truncated to whole seconds, e.g. 125400 ms gives 125, passed on as 125000.
        trackService.mLastRunStartTime = System.currentTimeMillis();
        trackService.syncUpHelper = new SyncUpHelper(recordId, subjectDTO.getId(), source, runTime() * 1000, trackService);

        //通知UI更新
        trackListeners.onStartTrackRecord(trackService);
        // Every listener is asked for a float UI now; listeners added later rebuild the wrapper in
        // addTrackChangeListener.
        trackService.trackFloatUi = trackListeners.tryCreateFloatUis(trackService, recordId);

        //load from db
        if (localHistory) {
            // Captured so the main-thread step below can tell whether the record was stopped or
            // restarted while the database was being read.
            final SyncUpHelper helper = trackService.syncUpHelper;
            XApplication.runOnBackground(new Runnable() {
                @Override
                public void run() {
                    // Database reads run off the main thread, and the record state and listener
                    // notifications below are updated back on the main thread.
                    LinkedList dbLatLngs = new LinkedList<>(TrackDB.getTrackLocations(recordId));
                    LinkedList eventRecords = new LinkedList<>(TrackDB.getTrackEventRecord(recordId));
                    List<TrackSignPO> dbSigns = new LinkedList<>();
                    // Signs given by the caller take priority; database signs are loaded only when
                    // the caller passed none.
                    if (signs == null) {
                        dbSigns.addAll(TrackDB.getTrackSigns(String.valueOf(recordId)));
                    }
                    XApplication.getMainThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Drops the restored data if the service was destroyed or a different
                            // SyncUpHelper now owns the record, so a stale load cannot mix into a
                            // new record.
                            if (trackService == null || trackService.syncUpHelper != helper) {
                                return;
                            }
                            // 本地事件还原
                            trackService.syncUpHelper.recovery(dbLatLngs, eventRecords);
                            // 恢复结束标识
                            trackService.syncUpHelper.addTrackEventRecord(trackService.getLastLocation(), 2, runTime() * 1000, runDistance());
                            if (dbLatLngs.size() > 0) {
                                // The restored database points become one more finished history
                                // segment, drawn after the server segments.
                                trackService.historyHandledLocationInfo.add(TrackDetailDTO.Points.toPoints(dbLatLngs));
                            }
                            FileLogger.getInstance("Track").log("TrackService(%s) startTrackRecord, apiLoc-%s ,dbLoc-%s", recordId, (historyPoints != null ? historyPoints.size() : 0), dbLatLngs.size());
                            trackService.trackSigns.addAll(dbSigns);
                            trackService.forceNotifySignChanged();
                            trackService.forceNotifyTrackChanged();
                        }
                    });
                }
            });
        }

        //停止网络定位
        trackService.cancelNetLocationData();
        return trackService;
    }

    /**
     * Prefers the location manager's last known fix and otherwise falls back to the newest track
     * point, which can still be null on an empty record.
     */
    public XLatLng getLastLocation() {
        XLocation lastKnownLocation = XLocationManager.getLastKnownLocation();
        if(lastKnownLocation==null){
            return getTrackLastPoint();
        }
        return MapUtils.toLatLng(lastKnownLocation);
    }

    @Override
    public void onCreate() {
        // Goes foreground first, before any setup, and onStartCommand repeats the call.
        startForeground(1112,buildFocegroundNotification());

        super.onCreate();

        // If the navigation SDK fails to initialise, mAMapNavi stays null and only GPS tracking
        // works; onDestroy checks for that null.
        try {
            mAMapNavi = AMapNavi.getInstance(this);
            mAMapNavi.addAMapNaviListener(this);
        } catch (AMapException e) {
            e.printStackTrace();
        }

        requestLocationData();
        // 网络定位
        requestNetLocationData();

        // The singleton is published only after both location requests are issued, yet before the
        // record flags are reset and listeners are told.
        trackService = TrackService.this;

        mStartTrackRecord = false;
        mPauseTrackRecord = false;

        // Starts the no-fix watchdog straight away, so the GPS and speed averages decay even if no
        // fix ever arrives.
        startTimerRemoveTimeOutCache();
        if (trackListeners != null) {
            trackListeners.onServerInit(trackService);
        }
        TrackManager.getInstance().setActivityListener(TrackService.this);
        // Listens for completed sign-add requests so new signs show up in the live record (see
        // onEventRunEnd).
        AndroidEventManager.getInstance().addEventListener("/drivingreimbursement/sign/add", this);

        jsEvaluator = new JsEvaluator(this);
    }

    public static boolean isStartTrackRecord() {
        if (trackService == null) {
            return false;
        }
        return trackService.mStartTrackRecord;
    }

    private static String previousActivityName;

    public static String getPreviousActivityName() {
        return previousActivityName;
    }

    public static void setPreviousActivityName(String previousActivityName) {
        TrackService.previousActivityName = previousActivityName;
    }

    /**
     * Repeated pauses are ignored; the order below stops the clock, sets the auto-end deadline,
     * then flushes the buffered points before writing event code 1.
     */
    public static void pause() {
        FileLogger.getInstance("Track").log("TrackService pause");
        if (trackService == null || trackService.mPauseTrackRecord) {
            return;
        }
        trackService.trackFloatUi.resetPauseNotify();

        FileLogger.getInstance("Track").log("TrackService(%s) pause", trackService.id);
        trackService.mPauseTrackRecord = true;
        // Folds the current running span into mRunTime; zeroing mLastRunStartTime keeps runTime()
        // from counting paused time.
        trackService.mRunTime += System.currentTimeMillis() - trackService.mLastRunStartTime;
        trackService.mLastRunStartTime = 0;
        // The auto-end setting is read as minutes, possibly fractional: "30" gives a deadline
        // 1,800,000 ms from now, checked by checkAutoEnd.
        trackService.mPauseTimeAutoEnd = (long) (System.currentTimeMillis() + Float.parseFloat(TrackUtil.getAutoEndTime()) * 60 * 1000);
        FileLogger.getInstance("Track").log("TrackService pause,mPauseTimeAutoEnd=%s", trackService.mPauseTimeAutoEnd + " AutoEndTime:" + TrackUtil.getAutoEndTime());

        // Turns the points of the segment just finished into a history segment so the next segment
        // after resume starts empty.
        trackService.resetHandledLocationInfo();
        trackService.syncUpHelper.addTrackEventRecord(trackService.getLastLocation(), 1, runTime() * 1000, runDistance());
        trackListeners.onStatusChanged(trackService);
    }

    public static boolean isPause() {
        return trackService != null && trackService.mStartTrackRecord && trackService.mPauseTrackRecord;
    }

    public static boolean isResume() {
        return trackService != null && trackService.mStartTrackRecord && !trackService.mPauseTrackRecord;
    }

    /**
     * Only acts while paused; moves to the next segment, restarts the running clock and clears the
     * auto-end deadline.
     */
    public static void resume() {
        FileLogger.getInstance("Track").log("TrackService resume");
        if (trackService == null || !trackService.mPauseTrackRecord) {
            return;
        }
        FileLogger.getInstance("Track").log("TrackService(%s) resume", trackService.id);
        trackService.line_id++;
        trackService.mPauseTrackRecord = false;
        trackService.mLastRunStartTime = System.currentTimeMillis();
        trackService.syncUpHelper.addTrackEventRecord(trackService.getLastLocation(), 2, runTime() * 1000, runDistance());
        trackService.mPauseTimeAutoEnd = 0;

        trackListeners.onStatusChanged(trackService);
    }

    /**
     * Called only from onDestroy, so it runs after end() or interrupt() has set mInterrupt and
     * mStopWithAuto and called stopSelf.
     */
    private static void stopTrackRecord() {
        if (trackService != null && trackService.mStartTrackRecord) {
            trackService.mStartTrackRecord = false;
            trackService.mPauseTrackRecord = false;

            // An interrupt closes the UI windows and stops the helper without the final flush, end
            // event or save that a normal end does.
            if (trackService.mInterrupt) {
                trackService.trackFloatUi.closeStopingWindow();
                trackService.trackFloatUi.closeEditListWindow();
                trackService.trackFloatUi.hidePopupWindow();
                trackService.syncUpHelper.stop();
            } else {
                //确保最后一个点也保存下来
                trackService.resetHandledLocationInfo();
                if (isNavigation) {
                    // The final event is code 4 for an automatic end after a long pause and 3 for
                    // any other end; save then reports progress to the listeners gathered by
                    // end().
                    trackService.syncUpHelper.addTrackEventRecord(trackService.getLastLocation(), trackService.mStopWithAuto ? 4 : 3, runTime() * 1000, getRunDistance());
                } else {
                    trackService.syncUpHelper.addTrackEventRecord(trackService.getLastLocation(), trackService.mStopWithAuto ? 4 : 3, runTime() * 1000, runDistance());
                }
                trackService.syncUpHelper.save(trackService.stopProgresslistener);
            }

            // Releasing the wrapper releases every child UI and its pause-tip event listener;
            // later static calls see null and skip the UI.
            trackService.trackFloatUi.release();
            trackService.trackFloatUi = null;
            trackService.syncUpHelper = null;
        }
    }

    /**
     * Shuts the service down only when it is running with no record in progress.
     */
    public static void endIfUnStart() {
        if (trackService == null || trackService.mStartTrackRecord) {
            return;
        }
        trackService.stopSelf();
    }

    ///彻底结束
    public static void end(boolean autoEnd, TrackStopProgressListener listener) {
        if (trackService != null) {
            trackService.mInterrupt = false;
            trackService.mStopWithAuto = autoEnd;
            trackService.stopProgresslistener.add(listener);
            trackService.stopSelf();
        }
    }

    ///中断
    public static void interrupt() {
        if (trackService != null) {
            trackService.mInterrupt = true;
            trackService.mStopWithAuto = false;
            trackService.stopSelf();
        }
    }

    /**
     * Returns whole seconds: committed run time plus the current span while running, e.g. 90,000
     * ms stored plus 30 s running gives 120; callers multiply by 1000 to pass milliseconds.
     */
    public static long runTime() {
        long time = 0;
        if (trackService != null) {
            time += trackService.mRunTime;
            if (trackService.mLastRunStartTime > 0) {
                time += System.currentTimeMillis() - trackService.mLastRunStartTime;
            }
            time = time / 1000;
        }
        return time;
    }

    /**
     * In navigation mode this is the route progress from onNaviInfoUpdate; otherwise it is the
     * committed distance plus the raw straight-line length of the points not yet smoothed, so the
     * shown distance grows between batches.
     */
    public static long runDistance() {
        if (trackService != null) {
            if (isNavigation) {
                return trackService.mRunDistance;
            } else {
                double calculateTotalDistance = calculateTotalDistance(trackService.unHandledLocationInfo);
                return (long) (trackService.mRunDistance + calculateTotalDistance);
            }
        }
        return 0;
    }

    ///gps缓存数
    private List<Integer> mGpsCaches = new ArrayList<>();
    /**
     * Recent speeds in km/h, averaged by getSpeedKm; the timeout tick adds zeros so the average
     * drops when fixes stop.
     */
    private List<Float> mSpeedCaches = new ArrayList<>();

    /**
     * Replaced in requestLocationData by the reporting frequency in milliseconds; the no-fix
     * watchdog waits twice this.
     */
    private int INTERVAL_LOCATION = 1000;

    LocationListener locationListener;
    private final int SIZE_GPS_CACHE = 5;
    private final int SIZE_SPEED_CACHE = 5;
    private final int AUTO_SLEEP_TIME = 5;

    /**
     * Integer mean of the cached values with the remainder dropped, e.g. [3, 3, 0] gives 2; 0 when
     * nothing is cached.
     */
    public int getGpsStatus() {
        int status = 0;
        for (Integer gps : mGpsCaches) {
            status += gps;
        }
        if (!mGpsCaches.isEmpty()) {
            status /= mGpsCaches.size();
        }
        return status;
    }

    /**
     * Plain mean in km/h, e.g. cached 36 and 18 give 27.
     */
    public float getSpeedKm() {
        float speed = 0;
        for (Float sp : mSpeedCaches) {
            speed += sp;
        }
        if (!mSpeedCaches.isEmpty()) {
            speed /= mSpeedCaches.size();
        }
        return speed;
    }

    /**
     * Looks for the newest point in the newest buffer that has one: raw points, then smoothed
     * points of the current segment, then the last point of the last history segment; null when
     * all are empty.
     */
    public XLatLng getTrackLastPoint() {
        if (unHandledLocationInfo != null && !unHandledLocationInfo.isEmpty()) {
            return unHandledLocationInfo.get(unHandledLocationInfo.size() - 1).toXLatLng();
        } else if (handledLocationInfo != null && !handledLocationInfo.isEmpty()) {
            return handledLocationInfo.get(handledLocationInfo.size() - 1).toXLatLng();
        } else if (historyHandledLocationInfo != null && !historyHandledLocationInfo.isEmpty()) {
            return historyHandledLocationInfo.get(historyHandledLocationInfo.size() - 1).points.get(historyHandledLocationInfo.get(historyHandledLocationInfo.size() - 1).points.size() - 1).toLatLng();
        }
        return null;
    }

    public List<TrackSignPO> getTrackSigns() {
        return trackSigns;
    }

    /**
     * History segments are drawn as finished lines; handled points are the smoothed part of the
     * current segment, and unhandled points are raw fixes waiting for the next batch.
     */
    private List<TrackDetailDTO.Points> historyHandledLocationInfo = new LinkedList<>();  ///上次记录已处理的tracks
    private List<TrackLocationInfoPO> handledLocationInfo = new LinkedList<>();  ///当前一批已处理的tracks
    private List<TrackLocationInfoPO> unHandledLocationInfo = new LinkedList<>();  ///当前一批未处理的tracks

    private List<TrackSignPO> trackSigns = new LinkedList<>();  ///签到点、采集点

    /**
     * A late listener gets onServerInit at once and, when a record is running, the float UI
     * wrapper is rebuilt over all listeners so the new one gets its own UI.
     */
    public static void addTrackChangeListener(TrackServerListener trackServerListener) {
        trackListeners.addListener(trackServerListener);
        if (isRun() != null) {
            trackServerListener.onServerInit(isRun());
            if (isStartTrackRecord()) {
                if (trackService.trackFloatUi != null) {
                    // The old wrapper stops listening for the pause-tip close event before it is
                    // replaced, so that event is not handled twice.
                    AndroidEventManager.getInstance().removeEventListener(TrackEventCode.TRACK_PAUSE_TIP_CLOSE, trackService.trackFloatUi);
                }
                trackService.trackFloatUi = trackListeners.tryCreateFloatUis(TrackService.trackService, trackService.id);
            }
        }
        FileLogger.getInstance("Track").log("TrackService setTrackChangeListener:" + trackServerListener);
    }

    public static void removeTrackChangeListener(TrackServerListener trackServerListener) {
        trackListeners.removeListener(trackServerListener);
    }

    /**
     * Releases one listener's UI and removes it from the live wrapper, so later fan-out calls skip
     * it.
     */
    public static void releaseTrackFloatUi(BaseTrackUi baseTrackUi) {
        if (baseTrackUi == null) {
            return;
        }
        if (TrackService.isRun() != null) {
            if (trackService.trackFloatUi != null) {
                trackService.trackFloatUi.removeTrackUi(baseTrackUi);
            }
        }
    }

    /**
     * Returns true when any float UI closed an edit list, so the caller can treat the back press
     * as consumed.
     */
    public static boolean interruptBackPressed() {
        if (TrackService.isRun() != null) {
            if (trackService.trackFloatUi != null) {
                return trackService.trackFloatUi.closeEditListWindow();
            }
        }
        return false;
    }

    /**
     * Fans every callback out to all registered listeners; the copy-on-write list lets listeners
     * add or remove themselves while an event is being delivered.
     */
    private static class TrackServerListenerWrapper extends TrackServerListener {

        List<TrackServerListener> listeners = new CopyOnWriteArrayList<>();

        public void addListener(TrackServerListener trackServerListener) {
            listeners.add(trackServerListener);
        }

        public void removeListener(TrackServerListener trackServerListener) {
            listeners.remove(trackServerListener);
        }

        @Override
        public void onStartTrackRecord(TrackService service) {
            for (TrackServerListener trackServerListener : listeners) {
                trackServerListener.onStartTrackRecord(service);
            }
        }

        @Override
        public void onServerInit(TrackService service) {
            for (TrackServerListener trackServerListener : listeners) {
                trackServerListener.onServerInit(service);
            }
        }

        @Override
        public void onLocateChange(TrackService service, XLocation xLocation) {
            for (TrackServerListener trackServerListener : listeners) {
                trackServerListener.onLocateChange(service, xLocation);
            }
        }

        @Override
        public void onTrackChanged(TrackService service, List<TrackDetailDTO.Points> historyHandledLocationInfo, List<TrackLocationInfoPO> handledLocationInfo, List<TrackLocationInfoPO> unHandledLocationInfo) {
            for (TrackServerListener trackServerListener : listeners) {
                trackServerListener.onTrackChanged(service, historyHandledLocationInfo, handledLocationInfo, unHandledLocationInfo);
            }
        }

        @Override
        public void onSignChanged(TrackService service, List<TrackSignPO> trackSigns) {
            for (TrackServerListener trackServerListener : listeners) {
                trackServerListener.onSignChanged(service, trackSigns);
            }
        }

        @Override
        public void onGpsChanged(TrackService service) {
            for (TrackServerListener trackServerListener : listeners) {
                trackServerListener.onGpsChanged(service);
            }
        }

        @Override
        public void onStatusChanged(TrackService service) {
            for (TrackServerListener trackServerListener : listeners) {
                trackServerListener.onStatusChanged(service);
            }
        }

        /**
         * Every listener contributes one entry, even a null one, and the result is wrapped for
         * fan-out.
         */
        public TrackFloatUiWrapper tryCreateFloatUis(TrackService service, Integer recordId) {
            List<BaseTrackUi> baseTrackUis = new ArrayList<>();
            for (TrackServerListener trackServerListener : listeners) {
                BaseTrackUi trackUi = trackServerListener.createFloatUi(service, recordId);
                baseTrackUis.add(trackUi);
            }
            return new TrackFloatUiWrapper(baseTrackUis);
        }
    }

    /**
     * Requests continuous location updates at the configured interval and sends each successful
     * fix to saveTrackLocation unless a navigation record supplies positions.
     */
    protected void requestLocationData() {
        INTERVAL_LOCATION = TrackUtil.getReportingFrequency() * 1000;
        mHasMockSoftware = XApplication.getApplication().isLocateMocking();
        // The static OnlyGPS flag is raised only for the duration of this request and lowered
        // right after it.
        XLocationManager.OnlyGPS = true;
        getLocationManager().requestLocationData(INTERVAL_LOCATION, 50, xLocationListener = new XGDLocationListener(onGetLocationListener2 = new XLocationManager.OnGetLocationListener2() {

            @Override
            public void onGetLocationFinished(XLocation location, boolean bSuccess) {
                if (!isNavigation) {
                    if (bSuccess) {
                        saveTrackLocation(location);
                    } else {
                        FileLogger.getInstance("TrackLocate").log("onGetLocationFinished, bSuccess:" + bSuccess + ", location:" + location);
                    }
                }
                // Despite its name this is stamped on every result, so it records the last time
                // the request answered at all.
                lastGetLocationFailTime = System.currentTimeMillis();
            }

            @Override
            public void onGetLocationFail(MapException e) {
                FileLogger.getInstance("TrackLocate").log("onGetLocationFail, ErrorCode:" + e.getErrorCode());
                // Re-registers only after more than 240 s without any result since the last answer
                // or registration; the new registration resets the stamp, so retries happen at
                // most every 240 s.
                if (System.currentTimeMillis() - lastGetLocationFailTime > 240 * 1000) {
                    FileLogger.getInstance("TrackLocate").log("onGetLocationFail, retry requestLocation");
                    onGetLocationListener2 = null;
                    getLocationManager().removeUpdates(xLocationListener);
                    requestLocationData();
                }
            }
        }, new XLocationManager.LocateParamBuilder().setAutoClear(false).setAutoClearFirstLocation(false).setBackgroundPause(false).setNeedDesc(false).setMockEnable(true).setTimeOut(-1)));
        lastGetLocationFailTime = System.currentTimeMillis();
        XLocationManager.OnlyGPS = false;
        FileLogger.getInstance("Track").log("TrackService requestLocationData interval:%d, mHasMockSoftware:%s ,last id:%s", INTERVAL_LOCATION, mHasMockSoftware, id);
    }

    /**
     * A one-shot network locate runs 1 s after start and then every 60 s, each with a 20 s
     * timeout; results come back through onGetLocationFinished.
     */
    protected void requestNetLocationData() {
        cancelNetLocationData();
        netLocateTimer = new Timer();
        netLocateTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                XLocationManager.requestGetLocation(TrackService.this, new XLocationManager.LocateParamBuilder().setAutoClear(true).setNeedDesc(false).setAutoClearFirstLocation(false)
                        .setTimeOut(20000), "开车报销");
            }
        }, 1000, 60000);
    }

    /**
     * Cancels both the timer and any pending one-shot request for this service.
     */
    protected void cancelNetLocationData() {
        if (netLocateTimer != null) {
            netLocateTimer.cancel();
        }
        netLocateTimer = null;
        XLocationManager.cancelLocationListener(TrackService.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Calling startForeground again for each start command keeps the same notification in
        // place.
        startForeground(1112,buildFocegroundNotification());
        FileLogger.getInstance("Track").log("TrackService onStartCommand");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // stopTrackRecord must run while trackService is still set and before the buffers and stop
        // listeners are nulled, because the save reads all of them.
        super.onDestroy();
        TrackManager.getInstance().setActivityListener(null);
        if (mAMapNavi != null) {
            mAMapNavi.removeAMapNaviListener(this);
        }
        stopTrackRecord();
        stopTimerRemoveTimeOutCache();
        // Unregisters the exact listener object that requestLocationData stored, which may be the
        // one from a retry.
        getLocationManager().removeUpdates(xLocationListener);
        cancelNetLocationData();
        onGetLocationListener2 = null;
        stopProgresslistener = null;
        FileLogger.getInstance("Track").log("TrackService onDestroy");
        trackService = null;
        historyHandledLocationInfo = null;
        handledLocationInfo = null;
        unHandledLocationInfo = null;
        AndroidEventManager.getInstance().removeEventListener("/drivingreimbursement/sign/add", this);
        if (jsEvaluator != null) {
            jsEvaluator.destroy();
        }
        jsEvaluator = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only static methods are used to reach the service; it does not support binding.
        return null;
    }

    /**
     * Each activity resume gives a chance to end a record whose pause outlasted the auto-end time,
     * even while no fixes arrive.
     */
    @Override
    public void onActivityResume(BaseActivity activity) {
        if (trackFloatUi == null) {
            return;
        }

        if (activity == null) {
            return;
        }

        checkAutoEnd();
    }

    /**
     * Forwards every float UI call to each child UI and keeps their pause-notice flag in step with
     * its own.
     */
    public static class TrackFloatUiWrapper extends BaseTrackUi implements EventManager.OnEventListener {

        public TrackFloatUiWrapper(List<BaseTrackUi> baseTrackUis) {
            // Has no UI of its own; it only forwards calls to the child UIs.
            super(null, null, 0, false);
            trackUis = baseTrackUis;
            AndroidEventManager.getInstance().addEventListener(TrackEventCode.TRACK_PAUSE_TIP_CLOSE, this);
            for (BaseTrackUi baseTrackUi : trackUis) {
                baseTrackUi.hasePauseNotify = hasePauseNotify;
            }
        }

        List<BaseTrackUi> trackUis;

        protected void resetPauseNotify() {
            hasePauseNotify = false;
            for (BaseTrackUi baseTrackUi : trackUis) {
                baseTrackUi.hasePauseNotify = false;
            }
        }

        protected void setPauseNotify() {
            hasePauseNotify = true;
            for (BaseTrackUi baseTrackUi : trackUis) {
                baseTrackUi.hasePauseNotify = true;
            }
        }

        /**
         * The child is released as it is dropped, so the caller must not use it afterwards.
         */
        private void removeTrackUi(BaseTrackUi baseTrackUi) {
            trackUis.remove(baseTrackUi);
            baseTrackUi.release();
        }

        @Override
        public void pause() {
            for (BaseTrackUi baseTrackUi : trackUis) {
                baseTrackUi.pause();
            }
        }

        @Override
        public void resume() {
            for (BaseTrackUi baseTrackUi : trackUis) {
                baseTrackUi.resume();
            }
        }

        @Override
        public void closeStopingWindow() {
            for (BaseTrackUi baseTrackUi : trackUis) {
                baseTrackUi.closeStopingWindow();
            }
        }

        @Override
        public boolean closeEditListWindow() {
            // Every child is asked, with no short cut, so each open edit list closes; the result
            // is true if any of them closed one.
            boolean bHave = false;
            for (BaseTrackUi baseTrackUi : trackUis) {
                if (baseTrackUi.closeEditListWindow()) {
                    bHave = true;
                }
            }
            return bHave;
        }

        @Override
        public void hidePopupWindow() {
            for (BaseTrackUi baseTrackUi : trackUis) {
                baseTrackUi.hidePopupWindow();
            }
        }

        ///状态停止
        @Override
        public void stop(boolean autoEnd) {
            if (!trackUis.isEmpty()) {
                for (BaseTrackUi baseTrackUi : trackUis) {
                    baseTrackUi.stop(autoEnd);
                }
            } else {
                FileLogger.getInstance("Track").log("TrackFloatUiWrapper(%s) doStop end", recordId);
                TrackService.end(autoEnd, new TrackStopProgressListener(this) {
                    @Override
                    public void onProgressChange(String s, int i) {
                    }

                    @Override
                    public void onCompleted(String s) {
                        AndroidEventManager.getInstance().runEvent(TrackEventCode.TRACK_CLOSE_ACTIVITY);
                    }

                    @Override
                    public void onFail(String s, String s1) {
                        AndroidEventManager.getInstance().runEvent(TrackEventCode.TRACK_CLOSE_ACTIVITY);
                    }
                });
            }
        }

        @Override
        public void release() {
            AndroidEventManager.getInstance().removeEventListener(TrackEventCode.TRACK_PAUSE_TIP_CLOSE, this);
            for (BaseTrackUi baseTrackUi : trackUis) {
                baseTrackUi.release();
            }
            trackUis.clear();
        }

        @Override
        public void onEventRunEnd(Event event) {
            // Closing the pause tip marks the notice as shown for all children and tells
            // listeners, and pause resets it on the next pause.
            if (TrackEventCode.TRACK_PAUSE_TIP_CLOSE == event.getEventCode()) {
                setPauseNotify();
                trackListeners.onStatusChanged(TrackService.trackService);
            }
        }
    }

    private int id;
    private String recordType;
    /**
     * Segment number stamped into every saved point; incremented on each resume.
     */
    private int line_id;
    private boolean mInterrupt = false;
    private boolean mStopWithAuto = false;
    private boolean mHasMockSoftware = false;
    private boolean mStartTrackRecord = false;
    private boolean mPauseTrackRecord = false;
    /**
     * Milliseconds of finished running spans; the current span is added by runTime().
     */
    private long mRunTime = 0;
    private long mRunDistance = 0;   //单位：米
    /**
     * Start of the current running span in milliseconds since the epoch; 0 while paused or
     * stopped.
     */
    private long mLastRunStartTime = 0;
    /**
     * Epoch milliseconds at which a paused record ends itself; 0 when no deadline is pending.
     */
    private long mPauseTimeAutoEnd = 0;
    private SyncUpHelper syncUpHelper;

    private XLocationManager.XLocationListener xLocationListener;
    private XLocationManager.OnGetLocationListener2 onGetLocationListener2;
    private Timer netLocateTimer;
    private List<TrackStopProgressListener> stopProgresslistener = new ArrayList<>();
    public TrackFloatUiWrapper trackFloatUi;

    /**
     * Only GPS-provider fixes become track points; other providers update listeners and repeat the
     * current GPS average so it does not change.
     */
    private void saveTrackLocation(XLocation location) {
        if ("gps".equals(location.getProvider())) {
            TrackLocationInfoPO trackLocationInfo = new TrackLocationInfoPO(id, line_id, location, mRunDistance);
            trackListeners.onLocateChange(TrackService.this, location);

            //存入未处理队列
            if (mStartTrackRecord && !mPauseTrackRecord) {
                // Every fix goes through handleLocationInfo, which smooths a batch once more than
                // 20 raw points are waiting and otherwise only refreshes listeners.
                unHandledLocationInfo.add(trackLocationInfo);
                handleLocationInfo(20);
                FileLogger.getInstance("TrackLocate").log("saveTrackLocation, lat:%s lng:%s speed:%s GpsStatus:%s", location.getLatitude(), location.getLongitude(), location.getSpeed(), location.getGpsStatus());
            } else {
                FileLogger.getInstance("TrackLocate").log("saveTrackLocation, ignore lat:%s lng:%s speed:%s GpsStatus:%s mStartTrackRecord-%s mPauseTrackRecord-%s", location.getLatitude(), location.getLongitude(), location.getSpeed(), location.getGpsStatus(), mStartTrackRecord, mPauseTrackRecord);
            }

            // Fixes are cached one above their reported GPS status, while the no-fix watchdog
            // caches 0.
            addGps(location.getGpsStatus() + 1);
            addSpeed(location.getSpeed());
            // Each GPS fix pushes the watchdog back by two intervals.
            startTimerRemoveTimeOutCache();
        } else {
            trackListeners.onLocateChange(TrackService.this, location);
            addGps(getGpsStatus());
            FileLogger.getInstance("TrackLocate").log("saveTrackLocation,ignore:" + location.getProvider());
        }
    }

    /**
     * Navigation points skip the raw buffer and smoothing and go straight to the sync helper with
     * the route distance from onNaviInfoUpdate.
     */
    private void saveNavigationTrackLocation(XLocation location) {
        TrackLocationInfoPO trackLocationInfo = new TrackLocationInfoPO(id, line_id, location, mRunDistance);
        trackListeners.onLocateChange(TrackService.this, location);
        if (mStartTrackRecord && !mPauseTrackRecord) {
            syncUpHelper.addNavigationTrackLocRecord(trackLocationInfo, runTime() * 1000, mRunDistance);
            forceNotifyTrackChanged();
            FileLogger.getInstance("TrackLocate").log("saveTrackLocation, lat:%s lng:%s speed:%s GpsStatus:%s", location.getLatitude(), location.getLongitude(), location.getSpeed(), location.getGpsStatus());
        } else {
            FileLogger.getInstance("TrackLocate").log("saveTrackLocation, ignore lat:%s lng:%s speed:%s GpsStatus:%s mStartTrackRecord-%s mPauseTrackRecord-%s", location.getLatitude(), location.getLongitude(), location.getSpeed(), location.getGpsStatus(), mStartTrackRecord, mPauseTrackRecord);
        }

        addGps(location.getGpsStatus() + 1);
        addSpeed(location.getSpeed());
        startTimerRemoveTimeOutCache();
    }

    /**
     * Smooths the raw buffer once it holds more than size points: 20 during recording and 0 at
     * pause or stop, so any waiting point gets flushed.
     */
    private void handleLocationInfo(int size) {
        if (unHandledLocationInfo.size() > size) {
            TrackLocationInfoPO last = null;
            if (handledLocationInfo.size() > 0) {
                // The last smoothed point is put in front of the batch so the smoothed path joins
                // the previous one; it is removed again from the result so it is not counted
                // twice.
                last = handledLocationInfo.get(handledLocationInfo.size() - 1);
            }
            TrackLocationInfoPO finalLast = last;
            handle(last, unHandledLocationInfo, list -> {
                if (finalLast != null) {
                    list.remove(finalLast);
                }
                // The distance is taken before the new points join the handled list, so
                // getNewPointsDistance starts from the previous moving point.
                trackService.mRunDistance += getNewPointsDistance(list);
                handledLocationInfo.addAll(list);
                // A new list rather than clear(), because handle added the anchor to the old one
                // and listeners may still hold it.
                unHandledLocationInfo = new LinkedList<>();
                syncUpHelper.addTrackLocRecord(list, runTime() * 1000, runDistance());
                forceNotifyTrackChanged();
            });
        } else {
            forceNotifyTrackChanged();
        }
    }

    /**
     * Counts only points moving at 2.5 or more in the location's speed unit, starting from the
     * newest such handled point, e.g. a handled point at 3, then new points at 1 and 4, measures
     * only the step from the first to the last.
     */
    private double getNewPointsDistance(List<TrackLocationInfoPO> list) {
        TrackLocationInfoPO finalTr = null;
        for (int i = handledLocationInfo.size() - 1; i >= 0; i--) {
            TrackLocationInfoPO item = handledLocationInfo.get(i);
            if (item.getSpeed() >= 2.5) {
                finalTr = item;
                break;
            }
        }
        List<TrackLocationInfoPO> collect = list.stream().filter(item -> item.getSpeed() >= 2.5).collect(Collectors.toList());
        if (finalTr != null) {
            collect.add(0, finalTr);
        }
        return calculateTotalDistance(collect);
    }

    /**
     * Replaces the history with the server's points and drops the current smoothed segment;
     * outside navigation the server total distance also replaces the local one.
     */
    public void update(TrackDetailDTO trackDetailDTOS) {
        handledLocationInfo = new LinkedList<>();
        if (historyHandledLocationInfo == null) {
            historyHandledLocationInfo = new LinkedList<>();
        }
        historyHandledLocationInfo.clear();
        historyHandledLocationInfo.addAll(trackDetailDTOS.points);
        if(!isNavigation()){
            mRunDistance = trackDetailDTOS.total_distance;
        }
        forceNotifyTrackChanged();
    }

    public void forceNotifyTrackChanged() {
        if (trackListeners != null) {
            trackListeners.onTrackChanged(TrackService.this, historyHandledLocationInfo, handledLocationInfo, unHandledLocationInfo);
        }
    }

    public void forceNotifySignChanged() {
        if (trackListeners != null) {
            trackListeners.onSignChanged(trackService, trackService.trackSigns);
        }
    }

    /**
     * Outside navigation, flushes every raw point and keeps the current segment as history only
     * when it holds at least two points; the handled list is then emptied in either mode.
     */
    private void resetHandledLocationInfo() {
        if (!isNavigation) {
            handleLocationInfo(0);
            if (handledLocationInfo != null) {
                if (handledLocationInfo.size() >= 2) {
                    historyHandledLocationInfo.add(TrackDetailDTO.Points.toPoints(handledLocationInfo));
                }
            }
        }
        handledLocationInfo = new LinkedList<>();
    }

    /**
     * Drops the oldest value only once there are more than five, so the cache holds up to six
     * values.
     */
    private void addGps(int computeGpsStatus) {
        if (mGpsCaches.size() > SIZE_GPS_CACHE) {
            mGpsCaches.remove(0);
        }
        mGpsCaches.add(computeGpsStatus);
        if (trackListeners != null) {
            trackListeners.onGpsChanged(TrackService.this);
        }
    }

    private void addSpeed(float speed) {
        // Converts metres per second to km/h, e.g. 10 m/s gives 36 km/h.
        float speedKm = (speed * 60 * 60) / 1000;
        if (mSpeedCaches.size() > SIZE_SPEED_CACHE) {
            mSpeedCaches.remove(0);
        }
        mSpeedCaches.add(speedKm);

        // Speed updates come with every fix and every watchdog tick, which makes this the regular
        // auto-end check.
        checkAutoEnd();
    }

    /**
     * Fires once: the deadline is cleared after the stop so later checks do nothing until the next
     * pause.
     */
    private void checkAutoEnd() {
        if (isPause() && mPauseTimeAutoEnd > 0) {
            if (mPauseTimeAutoEnd <= System.currentTimeMillis()) {
                FileLogger.getInstance("Track").log("TrackService auto doStop");
                trackFloatUi.stop(true);
                mPauseTimeAutoEnd = 0;
            }
        }
    }

    /**
     * Runs when no GPS fix arrived for two intervals, e.g. 10 s at a 5 s interval, adds zero GPS
     * and speed samples, and reschedules itself so the averages keep decaying.
     */
    private Runnable removeTimeOutCache = new Runnable() {
        @Override
        public void run() {
            FileLogger.getInstance("TrackLocate").log("timer...");
            addGps(0);
            addSpeed(0);
            startTimerRemoveTimeOutCache();
        }
    };

    /**
     * Removing first keeps a single pending tick, so every call restarts the two-interval wait.
     */
    private void startTimerRemoveTimeOutCache() {
        XApplication.getMainThreadHandler().removeCallbacks(removeTimeOutCache);
        XApplication.getMainThreadHandler().postDelayed(removeTimeOutCache, INTERVAL_LOCATION * 2);
    }

    private void stopTimerRemoveTimeOutCache() {
        XApplication.getMainThreadHandler().removeCallbacks(removeTimeOutCache);
    }

    private Notification buildFocegroundNotification() {
        Intent notificationIntent = SystemUtils.createSingleTaskIntent(XApplication.getApplication(), TrackRealtimeActivity.class);
        // The tap opens the realtime track activity; FLAG_IMMUTABLE is required for PendingIntents
        // on newer Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(XApplication.getApplication(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return NotificationCompat.buildBuilder(R.drawable.ic_launcher, "行程轨迹服务", pendingIntent, 0).getNotification();
    }

    /**
     * Puts zero in front of dataArr itself, which is the raw buffer, and hands the smoothed list
     * to handleResult; on the local branch the callback runs before this method returns.
     */
    private void handle(TrackLocationInfoPO zero, List<TrackLocationInfoPO> dataArr, HandleResult handleResult) {
        if (zero != null) {
            dataArr.add(0, zero);
        }
        StringBuilder recordtrackminupload = new StringBuilder("TrackService 抽稀前：" + dataArr.size());
        String filterPointJS = getFilterPointJS();
        if (!TextUtils.isEmpty(filterPointJS) && !PointFilterUseLocal) {
            XApplication.runOnBackground(new FilterPointTask(this, dataArr, handleResult));
        } else {
            List<TrackLocationInfoPO> list = new PathSmoothTool().pathOptimize(dataArr);
            recordtrackminupload.append(" 本地抽稀后：" + list.size());
            FileLogger.getInstance("Track").log(recordtrackminupload.toString());
            handleResult.onResult(list);
        }
    }

    interface HandleResult {
        void onResult(List<TrackLocationInfoPO> trackLocationInfos);
    }

    /**
     * Sums geodesic segment lengths in metres for two or more points, and gives 0 for null or
     * fewer points.
     */
    public static double calculateTotalDistance(List<TrackLocationInfoPO> list) {
        double distance = 0;
        if (list != null && list.size() >= 2) {
            TrackLocationInfoPO previous = null;
            for (TrackLocationInfoPO current : list) {
                if (previous != null) {
                    // Coordinates go through their string form and are rounded to 13 decimals, and
                    // each segment length is rounded to centimetres before it is added, e.g.
                    // 12.345 m adds 12.35.
                    BigDecimal fromLat = new BigDecimal(String.valueOf(previous.getLat())).setScale(13, RoundingMode.HALF_UP);
                    BigDecimal fromLng = new BigDecimal(String.valueOf(previous.getLng())).setScale(13, RoundingMode.HALF_UP);
                    BigDecimal toLat = new BigDecimal(String.valueOf(current.getLat())).setScale(13, RoundingMode.HALF_UP);
                    BigDecimal toLng = new BigDecimal(String.valueOf(current.getLng())).setScale(13, RoundingMode.HALF_UP);
                    distance += BigDecimal.valueOf(AMapUtils.calculateLineDistance(
                            new LatLng(fromLat.doubleValue(), fromLng.doubleValue()),
                            new LatLng(toLat.doubleValue(), toLng.doubleValue())))
                            .setScale(2, RoundingMode.HALF_UP).floatValue();
                }
                previous = current;
            }
        }
        return distance;
    }

    /**
     * Kept both in memory and in user preferences, so a later process can reload it in
     * getFilterPointJS.
     */
    public static void setFilterPointJS(String filterPointJS) {
        TrackService.filterPointJS = filterPointJS;
        UserSharedPreferenceDefine.setStringValue("TrackService_FilterPoint_Js", filterPointJS);
    }

    /**
     * Reloads from preferences whenever the cached value is null or empty, defaulting to an empty
     * string.
     */
    public static String getFilterPointJS() {
        if (filterPointJS == null || TextUtils.isEmpty(filterPointJS)) {
            filterPointJS = UserSharedPreferenceDefine.getStringValue("TrackService_FilterPoint_Js", "");
        }
        return filterPointJS;
    }

    long lastGetLocationFailTime = 0;

    /**
     * Receives the periodic network locate results; outside navigation they go through the same
     * filter as GPS fixes, so only GPS-provider results become points.
     */
    @Override
    public void onGetLocationFinished(XLocation location, boolean bSuccess) {
        if (bSuccess && !isNavigation) {
            saveTrackLocation(location);
        }
    }

    /**
     * Signs for any other record than the live one are ignored; a matching sign is stored in the
     * database, kept in memory and shown to listeners.
     */
    private static void addSign(int recordId, int type, double longitude, double latitude) {
        if (trackService == null) {
            return;
        }
        if (trackService.id != recordId) {
            return;
        }
        TrackSignPO trackSignPO = new TrackSignPO(recordId, type, longitude, latitude);
        TrackDB.addTrackSign(trackSignPO);
        trackService.trackSigns.add(trackSignPO);
        trackService.forceNotifySignChanged();
    }

    @Override
    public void onEventRunEnd(Event event) {
        if (event.isEventCode("/drivingreimbursement/sign/add")) {
            if (event.isSuccess()) {
                // The request parameters come back as strings and are parsed into record id, type
                // and coordinates.
                HashMap<String, String> hashMap = event.findParam(HashMap.class);
                addSign(
                        Integer.parseInt(hashMap.get("record_id")),
                        Integer.parseInt(hashMap.get("data_type")),
                        Double.parseDouble(hashMap.get("lng")),
                        Double.parseDouble(hashMap.get("lat"))
                );
            }
        }
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {
        if (trackService != null && trackService.mStartTrackRecord && isNavigation) {
            int allLength = mAMapNavi.getNaviPath().getAllLength();
            int pathRetainDistance = naviInfo.getPathRetainDistance();
            int distance = allLength - pathRetainDistance;
            if (distance >= 0 && distance >= mRunDistance) {
                mRunDistance = distance;
            }
            Log.d("TrackService", "allLength: " + allLength + " pathRetainDistance: " + pathRetainDistance);
        }
    }

    private AMapNavi mAMapNavi;

    // 驾车实时数据上报
    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {
        if (trackService != null && trackService.mStartTrackRecord && isNavigation) {
            Log.d("TrackService", "onLocationChange: "+new Gson().toJson(aMapNaviLocation));
            GDLocation xLocation = new GDLocation(new XLatLng(aMapNaviLocation.getCoord().getLatitude(), aMapNaviLocation.getCoord().getLongitude()));
            xLocation.setAccuracy(aMapNaviLocation.getAccuracy());
            xLocation.setBearing(aMapNaviLocation.getBearing());
            xLocation.setSpeed(aMapNaviLocation.getSpeed());
            xLocation.setTime(aMapNaviLocation.getTime());
            xLocation.setAltitude((float) aMapNaviLocation.getAltitude());
            saveNavigationTrackLocation(xLocation);
        }
    }

    /**
     * These and the remaining empty AMapNaviListener callbacks satisfy the interface; only
     * onNaviInfoUpdate and onLocationChange feed the record.
     */
    @Override
    public void onInitNaviSuccess() {

    }

    @Override
    public void onStartNavi(int i) {

    }

    @Override
    public void onTrafficStatusUpdate() {

    }

    @Override
    public void onGetNavigationText(int i, String s) {

    }

    @Override
    public void onGetNavigationText(String s) {

    }

    @Override
    public void onEndEmulatorNavi() {

    }

    @Override
    public void onArriveDestination() {

    }

    @Override
    public void onCalculateRouteFailure(int i) {

    }

    @Override
    public void onReCalculateRouteForYaw() {

    }

    @Override
    public void onReCalculateRouteForTrafficJam() {

    }

    @Override
    public void onArrivedWayPoint(int i) {

    }

    @Override
    public void onGpsOpenStatus(boolean b) {

    }

    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {

    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo aMapNaviCameraInfo, AMapNaviCameraInfo aMapNaviCameraInfo1, int i) {

    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] aMapServiceAreaInfos) {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

    }

    @Override
    public void showCross(AMapNaviCross aMapNaviCross) {

    }

    @Override
    public void hideCross() {

    }

    @Override
    public void showModeCross(AMapModelCross aMapModelCross) {

    }

    @Override
    public void hideModeCross() {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo aMapLaneInfo) {

    }

    @Override
    public void hideLaneInfo() {

    }

    @Override
    public void onCalculateRouteSuccess(int[] ints) {

    }

    @Override
    public void onCalculateRouteFailure(AMapCalcRouteResult aMapCalcRouteResult) {

    }

    @Override
    public void onCalculateRouteSuccess(AMapCalcRouteResult aMapCalcRouteResult) {

    }

    @Override
    public void notifyParallelRoad(int i) {

    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

    }

    @Override
    public void onPlayRing(int i) {

    }

    @Override
    public void onGpsSignalWeak(boolean b) {

    }

    /**
     * Created in onCreate and destroyed and nulled in onDestroy.
     */
    JsEvaluator jsEvaluator;

    @Override
    public void onInitNaviFailure() {

    }

    @Override
    public void onNaviRouteNotify(AMapNaviRouteNotifyData aMapNaviRouteNotifyData) {

    }
}

/*
 * Detects location spoofing and reports it to /api/anticheat/performAntiCheatCheck. Triggers such
 * as login, a successful punch, a watermark photo, opening FillActivity or a timed follow-up call
 * startCheck, which rate-limits them and builds at most one CheckGroup at a time. A CheckGroup
 * chains eight location probes: the Tencent, Baidu and AMap location SDK clients, then five system
 * GPS attempts. Each probe starts the next when it gets a location, fails or times out, and a
 * background step then adds developer-options, emulator and clone hints and pushes the group as an
 * event. onEventRun, the registered runner for that path, posts the data; a CHEATING answer
 * persists a deadline for a CONTINUOUS recheck, and failed uploads are stored as CacheCheck rows
 * in XDB and replayed one at a time later.
 */
package com.garbenor.waiqing.locate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loopj.android.http.RequestParams;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.garbenor.common.NetworkManager;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.IDObject;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.module.ActivityCreateListener;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.core.module.UserReleaseListener;
import com.garbenor.im.IMKernel;
import com.garbenor.map.MapUtils;
import com.garbenor.map.XLatLng;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.http.LoginResultHandlePlugin;
import com.garbenor.waiqing.model.LoginResult;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton via getInstance; the same object listens for the triggering events and, as the
 * XHttpRunner for the anti-cheat path, performs the upload, sharing group, lastCheckTime,
 * isMocking and isUpLoadCaching between both roles.
 */
public class LocateMockManager extends XHttpRunner implements
		UserInitialListener,UserReleaseListener,LoginResultHandlePlugin,
		EventManager.OnEventListener, NetworkManager.OnNetworkChangeListener,
        ActivityCreateListener {

	private static final LocateMockManager instance = new LocateMockManager();
    /**
     * The check in progress, or null when none runs; startCheck drops new triggers while it is
     * set, and checkComplete or onUserRelease clears it.
     */
    CheckGroup group;
    /**
     * Follow-up check after a CHEATING answer. startCheck runs while the CONTINUOUS flag is still
     * set, so the deadline branch decides rather than the interval gate; the flag is cleared only
     * afterwards, so a restart does not repeat the follow-up. If a group is already running,
     * startCheck returns at once and the flag is still cleared.
     */
    Runnable continueRun = new Runnable() {
        @Override
        public void run() {
            startCheck("CONTINUOUS");
            SharedPreferenceDefine.setBooleanValue("LocateMockManager_CONTINUOUS", false);
        }
    };
    //用于控制最近5分钟触发一次检测
    long lastCheckTime;

	public LocateMockManager() {
	}

	public static LocateMockManager getInstance() {
		return instance;
	}

    @Override
    public void onUserInitial(String userId, boolean bFirstUser) {
        // Makes this object the runner for the anti-cheat path, so the CheckGroup and CacheCheck
        // events pushed to that path are handled in onEventRun.
        AndroidEventManager.getInstance()
                .registerEventRunner("/api/anticheat/performAntiCheatCheck", this);
        // a punch or a watermark photo starts a check (onEventRunEnd)
        AndroidEventManager.getInstance().addEventListener(WQEventCode.HTTP_Daka, this);
        AndroidEventManager.getInstance().addEventListener(WQEventCode.Notify_WaterMarkPic, this);
        //防作弊中心的继续任务
        if (SharedPreferenceDefine.getBooleanValue("LocateMockManager_CONTINUOUS", false)) {
            // Remaining wait until the persisted follow-up deadline, in ms on the same fixed clock
            // that onEventRun used to store it. Example: a deadline stored as T+600000 and a user
            // initialised at T+200000 give 400000, so continueRun is posted 400 s later; a
            // deadline already passed gives 0 or less and checks at once.
            long count = SharedPreferenceDefine.getLongValue("LocateMockManager_CONTINUOUS_TIME", 0) - XApplication.getFixSystemTime();
            FileLogger.getInstance("mock").log("onUserInitial delay startCheck:"+count);
            if (count<=0){
                startCheck("CONTINUOUS");
            }else {
                XApplication.getMainThreadHandler()
                        .postDelayed(continueRun, count);
            }
        }
        // From here on, onNetworkAvailable retries cached uploads.
        NetworkManager.getInstance().addNetworkListener(this);
        FileLogger.getInstance("mock").log("onUserInitial");
    }
    @Override
    public void onUserRelease(String userId) {
        // Releasing the group cancels each probe's timeout and location request and nulls its next
        // step, so this user's chain never reaches checkComplete.
        if (group != null) {
            group.release();
        }
        group = null;
        NetworkManager.getInstance().removeNetworkListener(this);
        AndroidEventManager.getInstance().removeEventListener(WQEventCode.HTTP_Daka, this);
        AndroidEventManager.getInstance().removeEventListener(WQEventCode.Notify_WaterMarkPic, this);
        // Only the queued runnable is dropped; the persisted flag and deadline stay, so the next
        // onUserInitial can reschedule the follow-up.
        XApplication.getMainThreadHandler().removeCallbacks(continueRun);
        FileLogger.getInstance("mock").log("onUserRelease");
    }

    @Override
	public void onHandleLoginResult(final LoginResult loginResult,
			boolean islogined) {
        // The login check is posted one second later on the main handler and still passes through
        // the rate limit in startCheck.
        XApplication.getMainThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {//登录后延迟一秒再检测
                startCheck("LOGIN");
            }
        },1000);
		// Stores the server's flag for showing the anti-cheat center; nothing in this class reads
		// it.
		WQSharedPreferenceDefine.setBooleanValue(
				"showpreventioncheatcenter",
				loginResult.is_show_prevention_cheat_center);
	}

	@Override
	public void onEventRunEnd(Event evt) {
	    // A punch starts a check only when its request succeeded; a watermark photo notification
	    // starts one in every case.
	    if(evt.getEventCode() == WQEventCode.HTTP_Daka){
	        if (evt.isSuccess()) {
                startCheck("ATTENDANCE");
            }
        }else if(evt.getEventCode() == WQEventCode.Notify_WaterMarkPic){
	        startCheck("PHOTO");
        }
	}

    /**
     * Cached result: null until first read from preferences or set by a server answer in
     * onEventRun.
     */
    Boolean isMocking;

	/**
	 * Reads the persisted flag only once; after that the field answers, and onEventRun writes
	 * field and preference together.
	 */
	public boolean isMocking() {
	    if (isMocking!=null){
	        return isMocking;
        }
        return isMocking = SharedPreferenceDefine.getBooleanValue("LOCATEMOCKMANAGER_MOCKING", false);
	}
    /**
     * True while one cached record is being uploaded; it keeps checkUploadCache from pushing a
     * second record before the first finishes.
     */
    private boolean isUpLoadCaching = false;

    /**
     * Entry point for every trigger. Cached uploads are retried first, even when the trigger
     * itself is then dropped, and a trigger that arrives while a group runs is not queued. Outside
     * follow-up mode, a trigger within the interval (30 s in debug, 5 min otherwise) of
     * lastCheckTime is ignored; for example, a punch 4 min after the last completed check starts
     * nothing. In follow-up mode the persisted deadline decides instead, and a trigger before it
     * only reschedules continueRun.
     */
    private void startCheck(String type) {
        FileLogger.getInstance("mock").log("startCheck triggerType:" + type);
        checkUploadCache();
        if (group != null) return;
        FileLogger.getInstance("mock").log("startCheck lastCheckTime:" + lastCheckTime);
        int intervalTime = SystemUtils.isDebug() ? 30 * 1000 : 5 * 60 * 1000;
        if (SharedPreferenceDefine.getBooleanValue("LocateMockManager_CONTINUOUS", false)) {
            //防作弊中心的继续任务
            long count = SharedPreferenceDefine.getLongValue("LocateMockManager_CONTINUOUS_TIME", 0) - XApplication.getFixSystemTime();
            FileLogger.getInstance("mock").log("startCheck delay:" + count);
            // Removing before reposting keeps at most one continueRun queued, however many
            // triggers arrive.
            XApplication.getMainThreadHandler().removeCallbacks(continueRun);
            if (count>0){
                XApplication.getMainThreadHandler().postDelayed(continueRun, count);
                return;
            }
            // Once the deadline has passed, a check starts even if the interval since
            // lastCheckTime has not elapsed.
            group = new CheckGroup();
        } else {
            if (System.currentTimeMillis() - lastCheckTime <= intervalTime)
                return;
            group = new CheckGroup();
        }
        // Set here at start and again in checkComplete, so the interval is finally counted from
        // the completion.
        lastCheckTime = System.currentTimeMillis();
        // The constructor has already started the probe chain; these two fields are read only
        // after it completes. triggerTime uses the fixed clock, while lastCheckTime uses the
        // device clock.
        group.triggerTime = XApplication.getFixSystemTime();
        group.triggerType = type;
    }

    /**
     * Called from the runnable that NextAction.complete passes to XApplication.runOnBackground.
     * Clearing this.group before pushing lets a new trigger start a fresh check while this one
     * uploads; the pushed event carries the finished group to onEventRun.
     */
    private void checkComplete(CheckGroup group) {
        FileLogger.getInstance("mock").log("startCheck checkComplete");
        lastCheckTime = System.currentTimeMillis();
        this.group = null;
        AndroidEventManager.getInstance().pushEvent("/api/anticheat/performAntiCheatCheck", group);
    }

    /**
     * Handles both kinds of event pushed to the anti-cheat path: a finished CheckGroup from
     * checkComplete, or a stored CacheCheck from checkUploadCache.
     */
    @Override
    public void onEventRun(Event event) throws Exception {
        CheckGroup group = event.findParam(CheckGroup.class);
        CacheCheck cache = event.findParam(CacheCheck.class);
        if (group != null) {
            // When nobody is logged in, a finished check is discarded, not cached.
            if(!XApplication.IsLogined())
                return;
            //用户ID、数据上报设备类型、触发时机、数据上报时间
            RequestParams requestParams = new RequestParams();
            // The current user is read at upload time, whereas a CacheCheck keeps the user
            // captured when it was cached.
            requestParams.put("userId", IMKernel.getLocalUser());
            requestParams.put("deviceType", "ANDROID");
            requestParams.put("triggerType", group.triggerType);
            // The trigger time goes out in seconds, truncated: 123456 ms becomes 123.
            requestParams.put("reportTime", group.triggerTime / 1000);

            //是否开启开发者选项、GPS 经纬度信息、Mock应用包名信息
            requestParams.put("developerOptionsEnabled", group.isDevOpen);
            // Built from the probes at upload time, with one entry per probe in the order they
            // ran.
            requestParams.put("gpsPoints", group.gpsInfo());
            requestParams.put("mockLocationApps", group.mockPackages);
            requestParams.put("extraData", group.extraData);
            // Sends the parameters as a JSON body rather than as form fields.
            requestParams.setUseJsonStreamer(true);
            try {
                FileLogger.getInstance("mock").log("startCheck doPost CheckGroup:" + requestParams);
                JSONObject jsonObject = doPost(event, "/api/anticheat/performAntiCheatCheck", requestParams);
                // A response without data.status throws here and, like a network failure, sends
                // the group to the cache.
                String status = jsonObject.getJSONObject("data").getString("status");
                //CHEATING：疑似作弊
                if ("CHEATING".equals(status)) {
                    int intervalTime = SystemUtils.isDebug() ? 60 * 1000 : 10 * 60 * 1000;
                    long startTime = XApplication.getFixSystemTime() + intervalTime;
                    SharedPreferenceDefine.setLongValue("LocateMockManager_CONTINUOUS_TIME", startTime);
                    SharedPreferenceDefine.setBooleanValue("LocateMockManager_CONTINUOUS", true);
                    FileLogger.getInstance("mock").log("startCheck doPost CheckGroup: continueRun");
                    XApplication.getMainThreadHandler().postDelayed(continueRun, intervalTime);
                    isMocking = true;
                    AndroidEventManager.getInstance().pushEvent(WQEventCode.Notify_LocateMock);
                } else {
                    SharedPreferenceDefine.setBooleanValue("LocateMockManager_CONTINUOUS", false);
                    FileLogger.getInstance("mock").log("startCheck doPost CheckGroup: close continueRun");
                    isMocking = false;
                }
                SharedPreferenceDefine.setBooleanValue("LOCATEMOCKMANAGER_MOCKING", isMocking);
                // After a successful upload, the oldest cached record is replayed.
                checkUploadCache();
            } catch (Exception e) {
                FileLogger.getInstance("mock").log("startCheck doPost updateOrInsert CacheCheck");
                // The record's id is its triggerTime; checkUploadCache replays it later.
                CacheCheck cacheCheck = new CacheCheck(group);
                XDB.getInstance().updateOrInsert(cacheCheck, false);//放入数据库
            }
        } else if (cache != null) {
            //用户ID、数据上报设备类型、触发时机、数据上报时间
            RequestParams requestParams = new RequestParams();
            // Uses the user id stored with the record, not the current user, and has no login
            // check.
            requestParams.put("userId", cache.uid);
            requestParams.put("deviceType", "ANDROID");
            requestParams.put("triggerType", cache.triggerType);
            requestParams.put("reportTime", cache.triggerTime / 1000);

            //是否开启开发者选项、GPS 经纬度信息、Mock应用包名信息
            requestParams.put("developerOptionsEnabled", cache.isDevOpen);
            requestParams.put("gpsPoints", cache.gpsInfos);
            requestParams.put("mockLocationApps", cache.MockPackages);
            requestParams.put("extraData", cache.extraData);
            requestParams.setUseJsonStreamer(true);
            FileLogger.getInstance("mock").log("startCheck doPost CacheCheck:" + requestParams);
            // On success the row is deleted; on failure the exception propagates and leaves the
            // row for a later retry, and in both cases finally frees isUpLoadCaching.
            try {
                doPost(event, "/api/anticheat/performAntiCheatCheck", requestParams);
                XDB.getInstance().delete(XDB.getTableName(cache), cache.getId(), false);
                checkUploadCache();
            } finally {
                isUpLoadCaching = false;
                FileLogger.getInstance("mock").log("startCheck doPost CacheCheck isUpLoadCaching=false");
            }

        }
    }
    /**
     * Sends at most one cached record per call, the first one XDB returns; it travels through the
     * event path to onEventRun, which clears isUpLoadCaching when done. When several are cached,
     * later retry points send the rest in turn.
     */
    private void checkUploadCache() {
        FileLogger.getInstance("mock").log("startCheck checkUploadCache");
        if (isUpLoadCaching) return;
        CacheCheck read = XDB.getInstance().readFirst(CacheCheck.class, false);
        if (read != null) {
            isUpLoadCaching = true;
            FileLogger.getInstance("mock").log("startCheck checkUploadCache pushEvent");
            AndroidEventManager.getInstance().pushEvent("/api/anticheat/performAntiCheatCheck", read);
        }
    }

    @Override
    public void onNetworkChanged() {
    }
    @Override
    public void onNetworkAvailable() {
        // Connectivity coming back is another retry point for cached uploads.
        checkUploadCache();
    }


    @Override
    public void onActivityCreate(BaseActivity activity) {
        // Opening FillActivity starts a check of type UNKNOWN.
        if (activity instanceof FillActivity) {
            startCheck("UNKNOWN");
        }
    }

    //上传失败后缓存到数据库的检测数据
    public static class CacheCheck extends IDObject {
        /**
         * Captured when the record is built, so a later replay reports the user who ran the check.
         */
        String uid = IMKernel.getLocalUser();
        boolean isDevOpen;
        /**
         * Transient; writeObject and readObject handle it by hand after the default fields.
         */
        transient JSONArray MockPackages;
        String triggerType;
        long triggerTime;
        transient JSONArray gpsInfos;
        String extraData;

        public CacheCheck(CheckGroup group) {
            // The id is the trigger time in ms, as text.
            super(String.valueOf(group.triggerTime));
            isDevOpen = group.isDevOpen;
            MockPackages = group.mockPackages;
            triggerType = group.triggerType;
            triggerTime = group.triggerTime;
            // Takes a snapshot of the probe results now, so the record no longer depends on the
            // CheckGroup.
            gpsInfos = group.gpsInfo();
            extraData = group.extraData;
        }

        // JSONArray isn't Serializable: the database keeps the arrays as their text
        private void writeObject(ObjectOutputStream out) throws IOException {
            // The order here, default fields, then the mock list, then the GPS list, must match
            // readObject; a null array is written as null and read back as null.
            out.defaultWriteObject();
            out.writeObject(MockPackages == null ? null : MockPackages.toString());
            out.writeObject(gpsInfos == null ? null : gpsInfos.toString());
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            try {
                String mock = (String) in.readObject();
                MockPackages = mock == null ? null : new JSONArray(mock);
                String gps = (String) in.readObject();
                gpsInfos = gps == null ? null : new JSONArray(gps);
            } catch (JSONException e) {
                // Stored text that no longer parses as JSON reaches the caller as an IOException.
                throw new IOException(e);
            }
        }
    }

    //检测数据
    private class CheckGroup {
        boolean isDevOpen;
        String extraData;
        JSONArray mockPackages;
        long triggerTime;
        String triggerType;
        /**
         * Probes in the order they run, last-built first; gpsInfo walks this list and release
         * stops each of them.
         */
        List<CheckLocateInfo> checkGpsInfoList = new ArrayList<>();

        /**
         * Builds the chain back to front, because each probe needs the step that follows it. The
         * Tencent probe runs first, then Baidu, AMap and five system GPS attempts, and the last
         * system probe hands over to the collection step. Starting checkGps7 sets everything off;
         * the constructor returns at once and results arrive through callbacks. Worst case is
         * about 3 × 10 s of SDK timeouts plus 5 × (5 s delay + 2 s timeout) = 65 s.
         */
        public CheckGroup() {
            //反过来试用不同的定位SDK
            CheckGpsInfo checkGps = new CheckGpsInfo(NextAction.complete(new Runnable() {
                @Override
                public void run() {
                    // These three reads run only after every probe has finished; ok() then hands
                    // the group to checkComplete.
                    CheckGroup.this.isDevOpen = CheckGroup.this.isDevOpen();
                    CheckGroup.this.extraData = CheckGroup.this.extraData();
                    CheckGroup.this.mockPackages = CheckGroup.this.checkMockLocationNew(XApplication.getApplication());
                    ok();
                }
            }));
            CheckGpsInfo checkGps1 = new CheckGpsInfo(NextAction.nextCheckGps(checkGps));
            CheckGpsInfo checkGps2 = new CheckGpsInfo(NextAction.nextCheckGps(checkGps1));
            CheckGpsInfo checkGps3 = new CheckGpsInfo(NextAction.nextCheckGps(checkGps2));
            CheckGpsInfo checkGps4 = new CheckGpsInfo(NextAction.nextCheckGps(checkGps3));
            CheckGpsInfoWithGd checkGps5 = new CheckGpsInfoWithGd(NextAction.nextCheckGps(checkGps4));
            CheckGpsInfoWithBd checkGps6 = new CheckGpsInfoWithBd(NextAction.nextCheckGps(checkGps5));
            CheckGpsInfoWithTx checkGps7 = new CheckGpsInfoWithTx(NextAction.nextCheckGps(checkGps6));
            checkGpsInfoList.add(checkGps7);
            checkGpsInfoList.add(checkGps6);
            checkGpsInfoList.add(checkGps5);
            checkGpsInfoList.add(checkGps4);
            checkGpsInfoList.add(checkGps3);
            checkGpsInfoList.add(checkGps2);
            checkGpsInfoList.add(checkGps1);
            checkGpsInfoList.add(checkGps);
            checkGps7.start();
            FileLogger.getInstance("mock").log("startCheck CheckGroup start");
        }

        public void release() {//释放资源
            // Each probe nulls its next step before stopping, so after release no probe, running
            // or not, can advance the chain.
            checkGpsInfoList.forEach(CheckLocateInfo::release);
        }

        private void ok() {
            checkComplete(this);
        }

        //===================================================
        // * 作用：检测是否进入开发者模式
        // 0：未开启；1：开启
        //===================================================
        private boolean isDevOpen() {
            // A missing setting reads as 0, and any nonzero value counts as enabled.
            int actPara = Settings.Secure.getInt(XApplication.getApplication().getContentResolver(),
                    Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0);
            return actPara != 0;
        }

        //检测是否是模拟器或分身
        private String extraData() {
            boolean iscc = false;
            try {
                String f = XApplication.getApplication().getFilesDir().getAbsolutePath();
                // Drops the first 11 characters before searching, so only a later "/data/user/"
                // matches. For example, "/data/user/0/app/files" becomes "0/app/files" and gives
                // false. A path shorter than 11 characters throws, which leaves iscc false.
                String substring = f.substring(11, f.length());
                iscc = substring.contains("/data/user/");
            } catch (Exception ignored) {
            }
            // readFile returns an empty string when the file can't be read, which leaves isemu
            // false.
            String cpuinfo = readFile("/proc/cpuinfo").toLowerCase();
            boolean isemu = false;
            // Lower-casing first makes the match case-insensitive; a single keyword is enough.
            if (cpuinfo.contains("hypervisor") ||
                    cpuinfo.contains("qemu") ||
                    cpuinfo.contains("virtual") ||
                    cpuinfo.contains("kvm") ||
                    cpuinfo.contains("vmware") ||
                    cpuinfo.contains("parallel")) {
                isemu = true;
            }
            // Model, OS release and hardware name, joined with slashes.
            String s = Build.MODEL + "/" + Build.VERSION.RELEASE + "/" + Build.HARDWARE;
            String id = "";
            try {
                // ANDROID_ID stays an empty string if the lookup throws.
                id = Settings.Secure.getString(XApplication.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) {
            }
            // These keys and yes/no values are sent as they stand in extraData; put errors are
            // ignored.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("分身", iscc ? "是" : "否");
                jsonObject.put("虚拟机", isemu ? "是" : "否");
                jsonObject.put("手机", s);
                jsonObject.put("id号", id);
            } catch (Exception ignored) {
            }
            return jsonObject.toString();
        }

        //以json格式返回GPS经纬度信息
        public JSONArray gpsInfo() {
            JSONArray array = new JSONArray();
            // One object per probe, eight in all; a probe that never got a location reports 0 for
            // coordinates and accuracy, and an entry whose put throws is skipped.
            checkGpsInfoList.forEach(checkLocateInfo -> {
                try {
                    JSONObject object = new JSONObject();
                    object.put("longitude", checkLocateInfo.longitude());
                    object.put("latitude", checkLocateInfo.latitude());
                    object.put("accuracy", checkLocateInfo.acc());
                    // fetchTime is the number of ms from the request to the location or the
                    // timeout, not a clock time.
                    object.put("fetchTime", checkLocateInfo.time());
                    // A 0–100 score whose meaning depends on the probe; see each mock().
                    object.put("mock", checkLocateInfo.mock());
                    object.put("type", checkLocateInfo.type());
                    array.put(object);
                } catch (Exception ignored) {
                }

            });
            return array;
        }

        //==================================================================================================
        //返回模拟定位应用信息，目前为空数组
        //==================================================================================================
        private JSONArray checkMockLocationNew(Context context) {
            // A null context or PackageManager sends mockLocationApps as null instead of an array.
            if (context == null) {
                return null;
            }
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return null;
            }
            return new JSONArray();
        }

        private String readFile(String path) {
            // try-with-resources closes the reader, and every line gets a trailing newline.
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                return sb.toString();
            } catch (IOException e) {
                return "";
            }
        }

    }

    /**
     * Common shape of the probes: start begins a fetch that ends in stop, whether by a location, a
     * failure or a timeout, and stop runs the next action; release stops without advancing. time
     * is elapsed ms and mock is a 0–100 score.
     */
    private interface CheckLocateInfo {
        double longitude();//经度
        double latitude();//纬度
        int acc();//定位精度
        long time();//定位获取时间
        int mock();//疑似模拟定位概率
        String type();
        void start();
        void release();

    }

    //检测的下一步
    private interface NextAction {
        void action();

        /**
         * Next step that starts the given probe; the previous probe's stop calls it.
         */
        static NextAction nextCheckGps(CheckLocateInfo checkLocateInfo) {
            return new NextAction() {
                @Override
                public void action() {
                    checkLocateInfo.start();
                }
            };
        }

        /**
         * Final step: the runnable goes to XApplication.runOnBackground rather than running inline
         * in the last probe's stop.
         */
        static NextAction complete(Runnable runnable) {
            return new NextAction() {
                @Override
                public void action() {
                    XApplication.runOnBackground(runnable);
                }
            };
        }
    }

    //系统GPS定位
    private class CheckGpsInfo implements CheckLocateInfo, LocationListener, Runnable {
        public long startTime;
        /**
         * Wait before each system GPS request; with a 2 s timeout, each system probe takes at most
         * about 7 s.
         */
        private final int delayStartTime = 5 * 1000;
        /**
         * Kept in a field so start can cancel a pending delayed start before posting a new one.
         */
        public Runnable delayStart = () -> doStart();

        /**
         * Elapsed ms from doStart to the location or the timeout; it stays 0 if the request never
         * started.
         */
        public long time;

        private LocationManager locationManager;
        public NextAction nextAction;
        public XLatLng latLng;
        public int acc;

        /**
         * Gets the system LocationManager once; the same listener object is used both to request
         * updates and to remove them.
         */
        public CheckGpsInfo(NextAction nextAction) {
            this.nextAction = nextAction;
            locationManager = (LocationManager) XApplication.getApplication().
                    getSystemService(Context.LOCATION_SERVICE);

        }

        @Override
        public void release() {
            nextAction = null;
            stop();
        }

        @Override
        public void start() {
            //延迟5秒后发起定位请求
            XApplication.getMainThreadHandler().removeCallbacks(delayStart);
            XApplication.getMainThreadHandler().postDelayed(delayStart, delayStartTime);
        }

        private void timeOut() {
            // Records the full wait, so a timed-out probe reports about 2000 ms with zero
            // coordinates.
            time = System.currentTimeMillis() - startTime;
            stop();
        }

        private void doStart() {
            startTime = System.currentTimeMillis();
            try {
                // Uses the GPS provider only, with no minimum time or distance; the probe itself
                // is the timeout runnable posted next.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                XApplication.getMainThreadHandler().postDelayed(this, 2000);//2秒内未定位到则超时
            } catch (Exception e) {
                FileLogger.getInstance("mock").log("doStart Exception:" + e.getMessage());
                stop();
            }
        }

        /**
         * Cancels the timeout first, so a location and a timeout can't both advance the chain;
         * then it detaches the listener and runs the next step, unless release has nulled it.
         */
        private void stop() {
            XApplication.getMainThreadHandler().removeCallbacks(this);
            if (locationManager != null)
                locationManager.removeUpdates(this);

            if (nextAction != null) {
                nextAction.action();
            }
        }

        @Override
        public void onFlushComplete(int requestId) {

        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onProviderDisabled(String provider) {
        }
        @Override
        public void onLocationChanged(Location location) {
            acc = (int) location.getAccuracy();
            // Converts the WGS-84 position to GCJ-02, the system the Baidu probe asks for with
            // gcj02.
            latLng = MapUtils.GPS84_To_Gcj02(location.getLatitude(), location.getLongitude());
            time = System.currentTimeMillis() - startTime;
            stop();
        }
        @Override
        public double longitude() {
            return latLng != null ? latLng.longitude : 0;
        }
        @Override
        public double latitude() {
            return latLng != null ? latLng.latitude : 0;
        }
        @Override
        public int acc() {
            return acc;
        }
        @Override
        public long time() {
            return time;
        }
        @Override
        public int mock() {
            // The system probe always scores its result as 0.
            return 0;
        }
        @Override
        public String type() {
            return "android";
        }
        @Override
        public void run() {
            timeOut();
        }
    }

    //高德Sdk定位
    private class CheckGpsInfoWithGd implements CheckLocateInfo, AMapLocationListener, Runnable {
        public double longitude;
        public double latitude;
        /**
         * Built in start; if construction throws it stays null, and then only the 10 s timeout
         * ends this probe.
         */
        AMapLocationClient locationClient = null;

        public int acc;
        public long startTime;
        public long time;
        public NextAction nextAction;
        //定位是否是模拟的
        public boolean isMockFromSdk;

        public CheckGpsInfoWithGd(NextAction nextAction) {
            this.nextAction = nextAction;
        }

        @Override
        public void start() {
            //初始化定位
            try {
                locationClient = new AMapLocationClient(XApplication.getApplication());
            } catch (Exception e) {
                e.printStackTrace();
            }
            //初始化AMapLocationClientOption对象
            AMapLocationClientOption aMapLocationClientOption = new AMapLocationClientOption();
            //设置为true,表示只获取一次，默认为false
            aMapLocationClientOption.setOnceLocation(true);
            //设置为true,表示后返回最近的定位缓存位置
            aMapLocationClientOption.setOnceLocationLatest(false);

            // Mock positions are allowed through, so a spoofed result can come back with isMock()
            // set.
            aMapLocationClientOption.setMockEnable(true);

            //设置是否返回地址信息（默认返回地址信息）
            aMapLocationClientOption.setNeedAddress(false);
            //关闭缓存机制，默认为true
            aMapLocationClientOption.setLocationCacheEnable(false);
            //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
            aMapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置是否使用传感器
            aMapLocationClientOption.setSensorEnable(true);
            //给定位客户端对象设置定位参数
            if (locationClient != null) {
                locationClient.setLocationListener(this);
                locationClient.setLocationOption(aMapLocationClientOption);
                //启动定位
                locationClient.startLocation();
            }
            startTime = System.currentTimeMillis();
            // 10 s budget for a single location; the probe itself is the timeout runnable.
            XApplication.getMainThreadHandler().postDelayed(this, 10000);
        }

        @Override
        public void release() {
            nextAction = null;
            stop();
        }

        @Override
        public double longitude() {
            return longitude;
        }

        @Override
        public double latitude() {
            return latitude;
        }

        @Override
        public int acc() {
            return acc;
        }

        @Override
        public long time() {
            return time;
        }

        @Override
        public int mock() {
            // The SDK's yes/no flag, mapped to 100 or 0.
            return isMockFromSdk ? 100 : 0;
        }

        @Override
        public String type() {
            return "gd";
        }

        @Override
        public void run() {
            timeOut();
        }

        private void timeOut() {
            time = System.currentTimeMillis() - startTime;
            stop();
        }

        /**
         * Removes the timeout first, so a location and a timeout advance the chain only once;
         * stopLocation is skipped when the client was never built.
         */
        private void stop() {
            XApplication.getMainThreadHandler().removeCallbacks(this);
            if (locationClient != null) {
                locationClient.stopLocation();
            }
            if (nextAction != null) {
                nextAction.action();
            }
        }

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Elapsed time is recorded even when the result has an error, and in that case the
            // coordinates stay 0.
            time = System.currentTimeMillis() - startTime;
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {
                    //定位精度
                    acc = (int) aMapLocation.getAccuracy();

                    //定位请求到的经度
                    longitude = aMapLocation.getLongitude();

                    //定位请求到的纬度
                    latitude = aMapLocation.getLatitude();

                    isMockFromSdk = aMapLocation.isMock();
                }
            }
            stop();
        }

    }

    //百度Sdk定位
    private class CheckGpsInfoWithBd extends BDAbstractLocationListener implements CheckLocateInfo, Runnable {
        LocationClient mLocationClient;
        public int acc;
        public double longitude;
        public double latitude;
        public long startTime;
        public long time;
        public NextAction nextAction;
        //疑似模拟定位的概率
        public int isMockFromSdk;

        public CheckGpsInfoWithBd(NextAction nextAction) {
            this.nextAction = nextAction;
        }

        @Override
        public void start() {
            //初始化定位
            try {
                // the privacy consent comes before any LocationClient is built, as BDLocationManager gives it
                LocationClient.setAgreePrivacy(true);
                // If construction fails, mLocationClient stays null and the probe only waits out
                // its timeout.
                mLocationClient = new LocationClient(XApplication.getApplication());
            } catch (Exception e) {
                e.printStackTrace();
            }
            //声明LocationClient类实例并配置定位参数
            LocationClientOption locationOption = new LocationClientOption();
            locationOption.setCoorType("gcj02");
            locationOption.setOpenGnss(true);
            locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            locationOption.setIsNeedAddress(false);
            locationOption.setIsNeedLocationDescribe(false);
            // A scan span of 0 asks for a single location rather than periodic updates.
            locationOption.setScanSpan(0);
            //需将配置好的LocationClientOption对象，通过setLocOption方法传递给LocationClient对象使用
            if (mLocationClient != null) {
                mLocationClient.registerLocationListener(this);
                mLocationClient.setLocOption(locationOption);
                //开始定位
                mLocationClient.start();
            }
            startTime = System.currentTimeMillis();
            // The same 10 s timeout as the other SDK probes.
            XApplication.getMainThreadHandler().postDelayed(this, 10000);
        }

        @Override
        public void release() {
            nextAction = null;
            stop();
        }

        @Override
        public double longitude() {
            return longitude;
        }

        @Override
        public double latitude() {
            return latitude;
        }

        @Override
        public int acc() {
            return acc;
        }

        @Override
        public long time() {
            return time;
        }

        @Override
        public int mock() {
            return isMockFromSdk;
        }

        @Override
        public String type() {
            return "bd";
        }

        private void timeOut() {
            time = System.currentTimeMillis() - startTime;
            stop();
        }

        /**
         * Removes the timeout, stops the client and unregisters this listener, and only then runs
         * the next step.
         */
        private void stop() {
            XApplication.getMainThreadHandler().removeCallbacks(this);
            if (mLocationClient != null) {
                //停止定位
                mLocationClient.stop();
                mLocationClient.unRegisterLocationListener(this);
            }
            if (nextAction != null) {
                nextAction.action();
            }
        }

        @Override
        public void run() {
            timeOut();
        }

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            time = System.currentTimeMillis() - startTime;
            if (bdLocation != null) {
                latitude = bdLocation.getLatitude();
                longitude = bdLocation.getLongitude();
                // Accuracy is the SDK's radius, truncated to whole units.
                acc = (int) bdLocation.getRadius();
                // Maps the SDK's mock levels to a score: 3 → 100, 2 → 70, 1 → 40, any other value
                // → 0.
                switch (bdLocation.getMockGnssProbability()) {
                    case 3:
                        isMockFromSdk = 100;
                        break;
                    case 2:
                        isMockFromSdk = 70;
                        break;
                    case 1:
                        isMockFromSdk = 40;
                        break;
                    default:
                        isMockFromSdk = 0;
                }
            }
            stop();
        }

    }

    //腾讯SDK定位
    private class CheckGpsInfoWithTx implements CheckLocateInfo, Runnable, TencentLocationListener {

        TencentLocationManager mLocationManager;
        public int acc;
        public double longitude;
        public double latitude;
        public long startTime;
        public long time;

        public NextAction nextAction;
        //SDK返回0-1的值 如0.5 则isMockFromSdk=50
        public int isMockFromSdk;

        public CheckGpsInfoWithTx(NextAction nextAction) {
            this.nextAction = nextAction;
            // Gets the shared manager once per probe; both start and stop use it.
            mLocationManager = TencentLocationManager.getInstance(XApplication.getApplication());
            mLocationManager.setCoordinateType(1);//GCJ02坐标
        }

        @Override
        public void start() {
            TencentLocationRequest request = TencentLocationRequest.create();
            request.setRequestLevel(0);
            request.setAllowGPS(true);
            request.setGpsFirst(true);
            request.setLocMode(10);
            // GPS-first waiting is capped at 5 s, inside the probe's own 10 s timeout.
            request.setGpsFirstTimeOut(5000);
            mLocationManager.requestLocationUpdates(request, this);
            startTime = System.currentTimeMillis();
            XApplication.getMainThreadHandler().postDelayed(this, 10000);
        }

        @Override
        public void release() {
            nextAction = null;
            stop();
        }

        @Override
        public double longitude() {
            return longitude;
        }

        @Override
        public double latitude() {
            return latitude;
        }

        @Override
        public int acc() {
            return acc;
        }

        @Override
        public long time() {
            return time;
        }

        @Override
        public int mock() {
            return isMockFromSdk;
        }

        @Override
        public String type() {
            return "tx";
        }

        @Override
        public void run() {
            timeOut();
        }

        private void timeOut() {
            time = System.currentTimeMillis() - startTime;
            stop();
        }

        private void stop() {
            XApplication.getMainThreadHandler().removeCallbacks(this);
            // The manager is set in the constructor, so unlike the other SDK probes, removal here
            // needs no null check.
            mLocationManager.removeUpdates(this);
            if (nextAction != null) {
                nextAction.action();
            }
        }

        @Override
        public void onLocationChanged(TencentLocation location, int error, String reason) {
            time = System.currentTimeMillis() - startTime;
            // Only an ERROR_OK result updates the position, while the elapsed time is kept either
            // way.
            if (error == TencentLocation.ERROR_OK) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                acc = (int) location.getAccuracy();
                // Scales the 0–1 probability and truncates it: 0.5 gives 50, and 0.999 gives 99.
                isMockFromSdk = (int) (location.getFakeProbability() * 100);
            }
            stop();
        }

        @Override
        public void onStatusUpdate(String name, int status, String desc) {

        }
    }

}

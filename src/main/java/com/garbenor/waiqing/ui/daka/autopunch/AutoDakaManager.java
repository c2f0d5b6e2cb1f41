/*
 * Drives automatic attendance punching from schedule, alarms and location. A successful
 * CLASS_SUMMARY result reaches updateDakaInfo, and rescheduleAlarms then turns each enabled
 * on/off-duty punch into a time window. Each window is either entered at once or given a start
 * alarm. Entering the first window starts AutoDakaLocateService and a one-minute poll alarm that
 * asks for single location fixes. Poll fixes and external LocationChanged events both reach
 * onLocationUpdated, which checks mock location, fence and throttle and then pushes a tagged
 * CLASS_SUMMARY precheck; its result calls triggerAutoPunch, which posts HTTP_Daka with a tag that
 * handleHttpDaka decodes to record success or start a cooldown. Shared state is the active,
 * scheduled and in-flight key sets plus per-key fail times; window entry and exit are
 * synchronized, and a daily alarm just after midnight clears everything and refreshes.
 */
package com.garbenor.waiqing.ui.daka.autopunch;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.core.mock.MockHooksRegistry;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.daka.DakaClassPunch;
import com.garbenor.daka.DakaClassPunchGroup;
import com.garbenor.daka.DakaInfo;
import com.garbenor.daka.DakaPunchStatus;
import com.garbenor.daka.http.AutoDakaSummaryRunner;
import com.garbenor.map.MapUtils;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.locate.LocateMockManager;
import com.garbenor.waiqing.locate.LocateService;
import com.garbenor.waiqing.ui.daka.DakaLogger;
import com.garbenor.waiqing.ui.daka.DakaURL;
import com.garbenor.waiqing.ui.daka.autopunch.mock.AutoDakaMockHooks;
import com.garbenor.waiqing.utils.WUtils;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 自动打卡调度器：监听配置刷新事件、定位事件、闹钟回调。
 * 单例。
 */
public class AutoDakaManager implements EventManager.OnEventListener, AppBaseListener, UserInitialListener,
        Application.ActivityLifecycleCallbacks {

    // 定位快照
    public static class LocationSnapshot {
        /**
         * Latitude and longitude of the fix; isInFence tests them against sites and
         * buildPunchParams sends them as lat and lng.
         */
        public final double lat;
        public final double lng;
        public final String address;
        /**
         * Fix time as reported by the source: XLocation.getTime for poll fixes,
         * LocationInfo.getLocTime for external events.
         */
        public final long timestamp;
        public final String country;                                // 直接透传到打卡请求 country 字段
        public final String city;                                   // 直接透传到打卡请求 city 字段

        /**
         * Used when the source has no country or city; both fields become empty strings.
         */
        public LocationSnapshot(double lat, double lng, String address, long timestamp) {
            this(lat, lng, address, timestamp, "", "");
        }

        public LocationSnapshot(double lat, double lng, String address, long timestamp,
                         String country, String city) {
            this.lat = lat;
            this.lng = lng;
            this.address = address;
            this.timestamp = timestamp;
            // Null country or city becomes an empty string, so the punch request never carries a
            // null for these fields.
            this.country = country == null ? "" : country;
            this.city = city == null ? "" : city;
        }
    }

    // 配置刷新节流：30 分钟
    private static final long REFRESH_THROTTLE_MS = 30 * 60 * 1000L;
    // precheck 节流：30 秒
    private static final long PRECHECK_THROTTLE_MS = 30 * 1000L;
    // HTTP 失败冷却：1 分钟
    private static final long SUBMIT_FAIL_COOLDOWN_MS = 60 * 1000L;
    // Poll 闹钟间隔：1 分钟
    static final long POLL_INTERVAL_MS = 60 * 1000L;
    // 单次定位超时
    private static final long POLL_LOCATE_TIMEOUT_MS = 15_000L;
    // 闹钟 requestCode 桶基址：start/timeout 各独立一段，避免与 poll(2100) 撞号
    private static final int BUCKET_START = 1_000_000;
    /**
     * requestCode adds at most (0x7fff << 2) + 2 = 131070 to its base. Start codes therefore lie
     * in 1,000,000–1,131,070 and timeout codes in 3,000,000–3,131,070, apart from each other and
     * from poll 2100 and midnight 2000.
     */
    private static final int BUCKET_TIMEOUT = 3_000_000;
    // 外部位置事件节流：30 秒内同点位跳过
    private static final long EXTERNAL_TICK_THROTTLE_MS = 30 * 1000L;
    // 提交 HTTP_Daka 时的 tag 前缀
    private static final String SUBMIT_TAG_PREFIX = "autoDaka:";
    // precheck sender 标签：CLASS_SUMMARY 用它区分后续要不要直接提交
    private static final String PRECHECK_TAG = SUBMIT_TAG_PREFIX + "precheck";

    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built instance
     * to another thread.
     */
    private static volatile AutoDakaManager sInstance;

    /**
     * Latest config from CLASS_SUMMARY. While it is null, rescheduleAlarms and nudges do nothing,
     * and onLocationUpdated forces a refresh instead of checking the fence.
     */
    private volatile DakaInfo mCurrentDakaInfo;
    /**
     * Set only after the active-window check passes. buildPunchParams and the success record read
     * it, so they use the last fix seen while a window was open.
     */
    private volatile LocationSnapshot mLastLocation;
    /**
     * Time of the last precheck push in the fix-system-time clock; it drives the 30-second
     * precheck throttle.
     */
    private volatile long mLastPrecheckMs;
    /**
     * Windows currently in locate mode. Going from empty to one key starts the service and poll
     * alarm; going back to empty stops them.
     */
    private final Set<WindowKey> mActiveWindows = Collections.synchronizedSet(new HashSet<>());
    /**
     * Keys with an HTTP_Daka submit in flight, so repeated prechecks don't post the same window
     * twice; handleHttpDaka removes the key when the response arrives.
     */
    private final Set<WindowKey> mSubmittingKeys = Collections.synchronizedSet(new HashSet<>());
    /**
     * Wall time of the last failed submit per key; triggerAutoPunch skips the key for one minute
     * after it, and a success removes the entry.
     */
    private final Map<WindowKey, Long> mLastSubmitFailMs = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keys for which scheduleWindow armed a start alarm or entered a window; rescheduleAlarms and
     * cancelAllAlarms walk it to find alarms to cancel.
     */
    private final Set<WindowKey> mScheduledKeys = Collections.synchronizedSet(new HashSet<>());

    public static AutoDakaManager getInstance() {                      // 单例入口
        if (sInstance == null) {
            // The second null check inside the lock stops two racing first calls from building two
            // instances, which would register listeners twice.
            synchronized (AutoDakaManager.class) {                     // 类级锁首访懒加载
                if (sInstance == null) {
                    sInstance = new AutoDakaManager();
                }
            }
        }
        return sInstance;
    }

    private AutoDakaManager() {
        AndroidEventManager em = AndroidEventManager.getInstance();
        // 配置与提交的 runner：打卡页未打开时也要能跑
        em.registerEventRunner("autodaka/class_summary", new AutoDakaSummaryRunner());
        // Registers the submit runner here so auto submits work even when no punch page has
        // registered one.
        em.registerEventRunner(WQEventCode.HTTP_Daka, new SimpleGetDetailRunner(DakaURL.CLASS_DAKA, DakaClassPunch.class));
        em.addEventListener("autodaka/class_summary", this);
        em.addEventListener(WQEventCode.HTTP_Daka, this);
        em.addEventListener(EventCode.LocationChanged, this);
        // Activity callbacks feed the foreground counter below, which triggers a throttled refresh
        // when the app comes to the front.
        Application app = (Application) XApplication.getApplication();
        if (app != null) {
            app.registerActivityLifecycleCallbacks(this);
        }
        // Arms the first day-change alarm; onMidnightCrossed re-arms it each day after.
        scheduleMidnightAlarm();
        AutoDakaMessageManager.getInstance().ensureInited();
        DakaLogger.log("[自动打卡] Manager 初始化");

    }

    private static AutoDakaMockHooks mockHooks() {
        // Falls back to NOOP hooks when none are registered, so every override call below returns
        // its input unchanged in normal builds.
        return MockHooksRegistry.get(AutoDakaMockHooks.class, AutoDakaMockHooks.NOOP);    // 注册缺失时返 NOOP 兜底
    }

    // ======================== 配置刷新 ======================== //

    /** 强制或按 30 分钟节流刷新 CLASS_SUMMARY */
    public void requestRefresh(boolean force) {
        long now = XApplication.getFixSystemTime();
        // Passes when forced, when there is no config yet, or after 30 minutes. With a refresh at
        // 10:00, an unforced call at 10:20 is dropped and one at 10:30 goes through.
        if (force || mCurrentDakaInfo == null || (now - mLastRefreshMs) >= REFRESH_THROTTLE_MS) {
            // The stamp is set before the request completes, so calls made while it is in flight
            // are throttled as well.
            mLastRefreshMs = now;
            // Pushed with no tag, so handleClassSummary only updates config and does not submit.
            AndroidEventManager.getInstance().pushEventRepeatable(
                    "autodaka/class_summary", null);
            DakaLogger.log("[自动打卡] 请求刷新 force=" + force);
        }
    }

    /**
     * Written by both requestRefresh and updateDakaInfo, so a config arriving from any path
     * restarts the 30-minute throttle.
     */
    private volatile long mLastRefreshMs;

    /** 更新配置并重排闹钟 */
    public void updateDakaInfo(DakaInfo info) {
        // A null config is ignored and the old one and its alarms stay in place.
        if (info == null) {
            return;
        }
        mCurrentDakaInfo = info;
        mLastRefreshMs = XApplication.getFixSystemTime();
        DakaLogger.log("[自动打卡] 配置更新 autoClockType=" + info.getAutoClockType());
        // Every new config rebuilds all window alarms from scratch against the current time.
        rescheduleAlarms();
    }

    // ======================== 定位更新(回调进来) ======================== //

    /** 定位回调后喂快照 */
    public void onLocationUpdated(LocationSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        // 时间层兜底：按当前时间修正窗口进出
        nudgeWindowsByTime();
        // Fixes outside any window are dropped before being stored, so mLastLocation never holds a
        // point taken while no window was open.
        if (mActiveWindows.isEmpty()) {
            return;
        }
        mLastLocation = snapshot;
        DakaInfo info = mCurrentDakaInfo;
        if (info == null) {
            // Without config the fence can't be checked, so the fix is dropped and a refresh is
            // forced; the next fix retries once config arrives.
            requestRefresh(true);
            return;
        }
        // Fixes reported as mocked are rejected before the fence check.
        if (mockHooks().overrideIsMocking(LocateMockManager.getInstance().isMocking())) {
            DakaLogger.warn("[自动打卡] 模拟定位拦截");
            return;
        }
        // Outside every site the fix is ignored; the precheck clock is untouched, so the next
        // in-fence fix can go ahead at once.
        if (!mockHooks().overrideIsInFence(isInFence(info, snapshot))) {
            return;
        }
        long now = XApplication.getFixSystemTime();
        // precheck 节流
        if ((now - mLastPrecheckMs) < PRECHECK_THROTTLE_MS) {
            return;
        }
        // Stamped before the time-error check, so a blocked attempt also counts against the
        // throttle.
        mLastPrecheckMs = now;
        // 短路：所有活跃窗口都处于时间异常区间时跳过 precheck
        if (info.timeErrorCanClick && isAllActiveWindowsBlockedByTimeError(info, now / 1000)) {
            DakaLogger.warn("[自动打卡] 时间异常拦截，跳过 precheck");
            return;
        }
        // 复用 CLASS_SUMMARY 刷新配置，回调里判断是否需要提交
        AndroidEventManager.getInstance().pushEventRepeatable(
                "autodaka/class_summary", null, PRECHECK_TAG);
    }

    /**
     * Returns true if any site matches: polygon sites by point-in-polygon, all others by distance
     * from the site centre within its range. Null config or snapshot counts as outside.
     */
    private static boolean isInFence(DakaInfo info, LocationSnapshot snapshot) {
        if (info == null || snapshot == null) {
            return false;
        }
        List<DakaInfo.DakaSite> sites = info.getSites();
        if (sites == null || sites.isEmpty()) {
            // A config with no sites accepts every location.
            return true;
        }

        XLatLng point = new XLatLng(snapshot.lat, snapshot.lng);
        for (DakaInfo.DakaSite s : sites) {
            if (s.isPolygon()) {
                if (MapUtils.isPointInPolygon(point, s.getPolygons())) {
                    return true;
                }
            } else {
                double dist = WUtils.calculateLocationDistance(snapshot.lat, snapshot.lng, s.getLat(), s.getLng());     // 距离站点中心的距离
                if (dist <= s.getRange()) {
                    return true;
                }
            }
        }
        return false;
    }

    // ======================== 定位窗口 ======================== //

    /** 是否至少一个定位窗口活跃 */
    public boolean hasActiveWindow() {
        return !mActiveWindows.isEmpty();
    }

    /** 进入定位窗口：首个窗口时启动定位服务与 poll 闹钟，并挂超时闹钟 */
    public synchronized void enterLocateWindow(WindowKey key, long endSec) {
        if (key == null) {
            return;
        }
        // Set.add returns false for a key that is already active, so repeated calls from alarms,
        // nudges and reschedules have no effect.
        if (!mActiveWindows.add(key)) {
            return;                                                                              // 已在活跃集合视为幂等
        }
        // 残留闹钟的 key 不在当前配置中时忽略
        if (mCurrentDakaInfo != null && !isKeyInCurrentConfig(key)) {
            mActiveWindows.remove(key);
            DakaLogger.warn("[自动打卡] 残留闹钟 key 不在当前配置，忽略 " + key);
            return;
        }
        Context ctx = XApplication.getApplication();
        if (ctx == null) {
            return;
        }
        // Only the first active window starts the foreground service and the poll chain; later
        // windows add only their own timeout alarm.
        if (mActiveWindows.size() == 1 && mockHooks().shouldStartAuxService()) {
            Intent intent = new Intent(ctx, AutoDakaLocateService.class);
            try {
                ctx.startForegroundService(intent);
            } catch (Throwable e) {
                DakaLogger.warn("[自动打卡] 启动定位服务失败 " + e);
            }
            // A zero delay makes the first poll fire right away instead of one interval later.
            schedulePollAlarm(0);                                                                // 首拍立即
        }
        // Each window gets its own timeout at its end time, and exitLocateWindow cancels it.
        scheduleTimeoutAlarm(key, endSec);
        DakaLogger.log("[自动打卡] 进入窗口 " + key);
    }

    // 复核 key 是否仍在当前配置的打卡组内
    private boolean isKeyInCurrentConfig(WindowKey key) {
        // Builds a key from each punch's group id and type and compares by value. A missing config
        // or punch list means the key is not present.
        DakaInfo cur = mCurrentDakaInfo;
        if (cur == null) {
            return false;
        }
        List<DakaClassPunch> all = cur.getAllPunch();
        if (all == null) {
            return false;
        }
        for (DakaClassPunch p : all) {
            if (key.equals(new WindowKey(p.getPunchGroupId(), p.getType()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 退出定位窗口；全部窗口退出后停定位服务并撤 poll 闹钟
     */
    public synchronized boolean exitLocateWindow(WindowKey key, String reason) {
        if (key == null) {
            return false;
        }
        if (!mActiveWindows.remove(key)) {
            return false;                                                                        // 不在活跃集合
        }
        DakaLogger.log("[自动打卡] 退出窗口 " + key + " reason=" + reason);

        cancelTimeoutAlarm(key);
        // Only the last window leaving stops the service, clears in-flight marks and cancels
        // polling, so one window ending never cuts off location for another.
        if (mActiveWindows.isEmpty()) {
            Context ctx = XApplication.getApplication();
            if (ctx != null) {
                try {
                    ctx.stopService(new Intent(ctx, AutoDakaLocateService.class));
                } catch (Throwable ignored) {
                }
            }
            // Dropping in-flight marks with the last window lets a window opened later submit even
            // if an earlier response never came back.
            mSubmittingKeys.clear();
            cancelPollAlarm();
        }
        return true;
    }

    /** 按当前配置重排各窗口闹钟，并取消不再需要的旧闹钟 */
    public synchronized void rescheduleAlarms() {
        DakaInfo cfg = mCurrentDakaInfo;
        if (cfg == null) {
            return;
        }
        // autoClockType 0 means auto punch is off: every alarm is cancelled and every open window
        // is closed.
        if (cfg.getAutoClockType() == 0) {                                                       // 自动打卡关闭：撤销全部闹钟并退出窗口
            cancelAllAlarms();
            // Iterates a copy because exitLocateWindow removes from mActiveWindows during the
            // loop.
            for (WindowKey exited : new HashSet<>(mActiveWindows)) {
                exitLocateWindow(exited, "disabled");
            }
            return;
        }
        long nowSec = XApplication.getFixSystemTime() / 1000;
        Set<WindowKey> seen = new HashSet<>();
        List<DakaClassPunch> allPunches = cfg.getAllPunch();
        if (allPunches != null) {
            // scheduleWindow returns a key for every enabled on/off punch, including punched or
            // expired ones. These count as seen, so their windows are not closed as removed.
            for (DakaClassPunch p : allPunches) {
                WindowKey key = scheduleWindow(cfg, p, nowSec);
                if (key != null) {
                    seen.add(key);
                }
            }
        }
        // Active windows whose punch vanished from the new config are closed here.
        for (WindowKey k : new HashSet<>(mActiveWindows)) {
            if (!seen.contains(k)) {
                exitLocateWindow(k, "removed");
            }
        }
        // 取消不再被任何分组引用的旧闹钟
        for (WindowKey k : new HashSet<>(mScheduledKeys)) {
            if (!seen.contains(k)) {
                cancelStartAlarm(k);
                cancelTimeoutAlarm(k);
                mScheduledKeys.remove(k);
            }
        }
    }

    // 单窗口调度：返回该窗口 key；非上下班类型或未启用时返回 null
    private WindowKey scheduleWindow(DakaInfo cfg, DakaClassPunch punch, long nowSec) {
        if (punch == null) {
            return null;
        }
        int type = punch.getType();
        // Only types 1 and 2 get windows; other punch types are skipped and never count as seen.
        if (type != 1 && type != 2) {
            return null;
        }
        if (!cfg.isAutoDakaEnabled(type)) {
            return null;
        }
        String groupId = punch.getPunchGroupId();
        WindowKey key = new WindowKey(groupId, type);
        long anchorSec = punch.getShouldClickTimestamp();
        long startSec = anchorSec + offsetSecStart(cfg, type);
        long endSec = anchorSec + offsetSecEnd(cfg, type);
        long remain = endSec - nowSec;
        // Punched state is checked before time, so a finished punch cancels its start alarm and
        // closes its window even mid-window.
        if (mockHooks().overrideHasPunched(type, punch.hasPunched())) {
            // 已打卡：撤销启动闹钟并退出窗口
            cancelStartAlarm(key);
            if (mActiveWindows.contains(key)) {
                exitLocateWindow(key, "all_done");
            }
            return key;
        }
        // Expired windows are not closed here; the timeout alarm or a time nudge closes them.
        // cancelStartAlarm also drops the key from mScheduledKeys.
        if (remain <= 0) {
            // 该窗口已过期：清残留 startAlarm
            cancelStartAlarm(key);
            return key;
        }

        // Start time already passed and end still ahead, for example after a late config refresh:
        // entering now avoids waiting for an alarm whose time has gone.
        if (startSec <= nowSec) {
            // 启动点已过但结束点未到：立即进入窗口
            cancelStartAlarm(key);
            enterLocateWindow(key, endSec);
            mScheduledKeys.add(key);
            return key;
        }

        // 启动点还没到：挂 startAlarm（timeoutAlarm 由 enterLocateWindow 挂）
        scheduleStartAlarm(key, startSec * 1000L, endSec);
        mScheduledKeys.add(key);
        return key;
    }

    // 自动打卡起止偏移（分钟转秒）：type 1 取上班设置，否则取下班设置
    static long offsetSecStart(DakaInfo cfg, int type) {
        // Settings are in minutes; type 1 uses the morning pair and any other type the evening
        // pair, so 30 becomes 1800 seconds.
        long min = (type == 1) ? cfg.getAutoClockMorningStart() : cfg.getAutoClockEveningStart();
        return min * 60L;
    }

    static long offsetSecEnd(DakaInfo cfg, int type) {
        long min = (type == 1) ? cfg.getAutoClockMorningEnd() : cfg.getAutoClockEveningEnd();
        return min * 60L;
    }

    // ======================== 窗口闹钟 ======================== //

    private void scheduleStartAlarm(WindowKey key, long triggerAtMillis, long endSec) {
        Context ctx = XApplication.getApplication();
        if (ctx == null) {
            return;
        }
        // FLAG_UPDATE_CURRENT reuses the PendingIntent with the same requestCode and replaces its
        // extras, so rescheduling a key also updates its endSec.
        PendingIntent pi = buildStartPendingIntent(ctx, key, endSec, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null || pi == null) {
            return;
        }
        try {
            // On Android 12 and later without exact-alarm permission, an inexact alarm is used, so
            // the window may open late; time nudges from location events can still open it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {       // 无精确闹钟权限时降级为非精确
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
            }
            DakaLogger.log("[自动打卡] 挂闹钟 " + key + " at=" + triggerAtMillis / 1000);
        } catch (Throwable e) {
            DakaLogger.warn("[自动打卡] 挂闹钟失败 " + e);
        }
    }

    private void cancelStartAlarm(WindowKey key) {
        // The key leaves mScheduledKeys even when no context is available, so the set stays in
        // step with what rescheduleAlarms expects.
        mScheduledKeys.remove(key);
        Context ctx = XApplication.getApplication();
        if (ctx == null) {
            return;
        }
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancelling never
        // creates one. Extras don't take part in PendingIntent matching, so endSec 0 still finds
        // it.
        PendingIntent pi = buildStartPendingIntent(ctx, key, 0L, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(pi);
            }
            pi.cancel();
        }
    }

    private void scheduleTimeoutAlarm(WindowKey key, long endSec) {
        Context ctx = XApplication.getApplication();
        if (ctx == null) {
            return;
        }
        PendingIntent pi = buildTimeoutPendingIntent(ctx, key, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null || pi == null) {
            return;
        }
        // The timeout is inexact and may fire after endSec; decideNudge also closes an active
        // window once the time has passed its end.
        long at = endSec * 1000L;
        try {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (Throwable e) {
            DakaLogger.warn("[自动打卡] 挂超时闹钟失败 " + e);
        }
    }

    private void cancelTimeoutAlarm(WindowKey key) {
        Context ctx = XApplication.getApplication();
        if (ctx == null) {
            return;
        }
        PendingIntent pi = buildTimeoutPendingIntent(ctx, key, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(pi);
            }
            pi.cancel();
        }
    }

    /**
     * Iterates a copy because cancelStartAlarm removes each key from mScheduledKeys.
     */
    private synchronized void cancelAllAlarms() {
        for (WindowKey k : new HashSet<>(mScheduledKeys)) {
            cancelStartAlarm(k);
            cancelTimeoutAlarm(k);
        }
        mScheduledKeys.clear();
    }

    private void scheduleMidnightAlarm() {
        Context ctx = XApplication.getApplication();
        if (ctx == null) {
            return;
        }
        Intent intent = new Intent(ctx, AutoDakaAlarmReceiver.class);
        intent.putExtra("kind", "midnight");
        // The fixed requestCode with FLAG_UPDATE_CURRENT means re-arming replaces the pending
        // midnight alarm rather than adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, REQ_CODE_MIDNIGHT, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | pendingFlagImmutable());
        // Target is 00:01 of the next local day. Called at 23:59 on a Monday it fires Tuesday
        // 00:01; called at 00:00:30 it fires the following day at 00:01, not 30 seconds later.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 1);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pi);
            } catch (Throwable e) {
                DakaLogger.warn("[自动打卡] 跨天闹钟挂失败 " + e);
            }
        }
    }

    /**
     * Order matters: windows close first, which stops the service and poll; leftover alarms go
     * next; then a forced refresh loads the new day's punches and reschedules; finally tomorrow's
     * alarm is armed.
     */
    public synchronized void onMidnightCrossed() {
        for (WindowKey k : new HashSet<>(mActiveWindows)) {
            exitLocateWindow(k, "midnight_crossed");
        }
        cancelAllAlarms();
        requestRefresh(true);
        scheduleMidnightAlarm();
    }

    // ======================== Poll 闹钟(窗口活跃期间定时单次定位) ======================== //

    public synchronized void schedulePollAlarm(long delayMs) {
        // Cancelling first makes each call replace any pending poll, so only one poll alarm is
        // ever outstanding.
        cancelPollAlarm();
        Context ctx = XApplication.getApplication();
        if (ctx == null) {
            return;
        }
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        PendingIntent pi = buildPollPendingIntent(ctx, PendingIntent.FLAG_UPDATE_CURRENT);
        if (pi == null) {
            return;
        }
        // RTC alarms run on the device wall clock, so System.currentTimeMillis is used here rather
        // than the corrected system time.
        long triggerAt = System.currentTimeMillis() + delayMs;
        String mode;
        // Without exact-alarm permission the poll may fire anywhere in a five-minute window, so
        // fixes can come less often than once a minute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {     // 无精确闹钟权限：降级 setWindow(5min 窗)
            try {
                am.setWindow(AlarmManager.RTC_WAKEUP, triggerAt, 5 * 60 * 1000L, pi);
                mode = "setWindow(canScheduleExactAlarms=false)";
            } catch (Throwable t) {
                DakaLogger.warn("[自动打卡] schedulePollAlarm setWindow 失败 " + t);
                return;
            }
        } else {
            try {
                // setAlarmClock gives an exact alarm that fires even in idle; the same
                // PendingIntent is passed as the show intent.
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, pi), pi);
                mode = "exact";
            } catch (SecurityException se) {
                try {
                    am.setWindow(AlarmManager.RTC_WAKEUP, triggerAt, 5 * 60 * 1000L, pi);
                    mode = "setWindow(SecurityException:" + se.getMessage() + ")";
                } catch (Throwable t) {
                    DakaLogger.warn("[自动打卡] schedulePollAlarm 降级 setWindow 失败 " + t);
                    return;
                }
            } catch (Throwable e) {
                DakaLogger.warn("[自动打卡] schedulePollAlarm 异常 " + e);
                return;
            }
        }
        DakaLogger.log("[自动打卡] schedulePollAlarm mode=" + mode + " triggerAt=" + triggerAt);
    }

    public synchronized void cancelPollAlarm() {
        Context ctx = XApplication.getApplication();
        if (ctx == null) {
            return;
        }
        PendingIntent pi = buildPollPendingIntent(ctx, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(pi);
            }
            pi.cancel();
        }
    }

    public void onPollAlarm() {
        DakaLogger.log("[自动打卡] Poll 闹钟触发");
        // Without active windows the poll chain stops here and nothing re-arms it until a window
        // is entered.
        if (mActiveWindows.isEmpty()) {
            cancelPollAlarm();
            return;
        }
        // Each tick asks for one fix and re-arms for one interval later, giving a self-renewing
        // one-minute chain while windows stay open.
        requestOneShotLocation();
        schedulePollAlarm(POLL_INTERVAL_MS);
    }

    private void requestOneShotLocation() {
        try {
            // Successful fixes go to onLocationUpdated with country and city; failures and
            // timeouts after 15 s are only logged.
            XLocationManager.requestGetLocation(
                new XLocationManager.OnGetLocationListener() {
                    @Override
                    public void onGetLocationFinished(XLocation location, boolean success) {
                        if (success && location != null) {
                            LocationSnapshot snapshot = new LocationSnapshot(
                                location.getLatitude(), location.getLongitude(),
                                location.getAddress(), location.getTime(),
                                location.getCountry(), location.getCity());
                            AutoDakaManager.this.onLocationUpdated(snapshot);
                        } else {
                            DakaLogger.warn("[自动打卡] 取点失败 success=" + success);
                        }
                    }
                },
                POLL_LOCATE_TIMEOUT_MS, true, "autoDaka"
            );
        } catch (Throwable e) {
            DakaLogger.warn("[自动打卡] requestGetLocation 异常 " + e);
        }
    }

    /**
     * The "kind" extra lets the one receiver tell poll, start, timeout and midnight intents apart;
     * each has its own requestCode range.
     */
    private static final int REQ_CODE_POLL = 2100;                  // poll 闹钟 requestCode（独立段，避免与 start/timeout 撞号）
    private static final int REQ_CODE_MIDNIGHT = 2000;

    // poll 闹钟：flag 由调用方传入（schedule 用 UPDATE_CURRENT 方便覆盖；cancel 用 NO_CREATE 避免误建）
    private PendingIntent buildPollPendingIntent(Context ctx, int pendingFlags) {
        // Flags come from the caller, and FLAG_IMMUTABLE is always added.
        Intent it = new Intent(ctx, AutoDakaAlarmReceiver.class);
        it.putExtra("kind", "poll");
        return PendingIntent.getBroadcast(ctx, REQ_CODE_POLL, it, pendingFlags | pendingFlagImmutable());
    }


    // startAlarm 闹钟：requestCode = BUCKET_START + (groupId.hashCode & 0x7FFF)*4 + type
    private PendingIntent buildStartPendingIntent(Context ctx, WindowKey key, long endSec, int pendingFlags) {
        // group_id, type and endSec travel in the extras because matching uses only the
        // requestCode, which cannot be turned back into a key.
        Intent it = new Intent(ctx, AutoDakaAlarmReceiver.class);
        it.putExtra("kind", "start");
        it.putExtra("group_id", key.groupId);
        it.putExtra("type", key.type);
        it.putExtra("endSec", endSec);
        return PendingIntent.getBroadcast(ctx, key.requestCode(BUCKET_START), it, pendingFlags | pendingFlagImmutable());
    }

    // timeoutAlarm 闹钟：requestCode 与 startAlarm 同算法但段独立(BUCKET_TIMEOUT)，同组同 type 的两类闹钟不撞号
    private PendingIntent buildTimeoutPendingIntent(Context ctx, WindowKey key, int pendingFlags) {
        // Carries group_id and type only; the end time is already fixed by when the alarm fires.
        Intent it = new Intent(ctx, AutoDakaAlarmReceiver.class);
        it.putExtra("kind", "timeout");
        it.putExtra("group_id", key.groupId);
        it.putExtra("type", key.type);
        return PendingIntent.getBroadcast(ctx, key.requestCode(BUCKET_TIMEOUT), it, pendingFlags | pendingFlagImmutable());
    }

    // ======================== 事件回调 ======================== //

    @Override
    public void onEventRunEnd(Event event) {
        if (event == null) {
            return;
        }
        // Routes by string code. Numeric codes are compared through String.valueOf so they match
        // getStringCode.
        String code = event.getStringCode();
        if ("autodaka/class_summary".equals(code)) {
            handleClassSummary(event);
        } else if (String.valueOf(WQEventCode.HTTP_Daka).equals(code)) {
            handleHttpDaka(event);
        } else if (String.valueOf(EventCode.LocationChanged).equals(code)) {
            handleExternalLocation(event);
        }
    }

    // 用户初始化后强制刷新配置
    @Override
    public void onUserInitial(String account, boolean bAuto) {
        // A new or restored user session forces a refresh so windows follow that user's schedule.
        DakaLogger.log("[自动打卡] onUserInitial user=" + account + " bAuto=" + bAuto);
        requestRefresh(true);
    }

    // 外部位置事件：同点位节流后转成 LocationSnapshot 转发 onLocationUpdated
    private volatile long mLastExternalLatE6;
    private volatile long mLastExternalLngE6;
    private volatile long mLastExternalTickMs;

    private void handleExternalLocation(Event event) {
        LocateService.LocationInfo info = event.findParam(LocateService.LocationInfo.class);
        if (info == null) {
            return;
        }
        // The time check runs even for throttled events, so windows still open and close on
        // schedule while the user stands still.
        nudgeWindowsByTime();                                        // 先时间层 nudge，不受节流影响
        // The cast truncates, so points closer than a millionth of a degree compare equal. For
        // example 31.2304567 becomes 31230456.
        long latE6 = (long) (info.getLat() * 1e6);
        long lngE6 = (long) (info.getLng() * 1e6);
        long now = XApplication.getFixSystemTime();
        if (shouldThrottleExternalTick(latE6, lngE6, now,
                mLastExternalLatE6, mLastExternalLngE6, mLastExternalTickMs,
                EXTERNAL_TICK_THROTTLE_MS)) {
            return;                                                  // 节流期内同点位跳过
        }
        // The stamp updates even with no active window, so the first fix after a window opens may
        // be throttled if it matches the last point.
        mLastExternalTickMs = now;
        mLastExternalLatE6 = latE6;
        mLastExternalLngE6 = lngE6;
        if (mActiveWindows.isEmpty()) {
            return;
        }
        // External events carry no country or city, so empty strings are sent for these fields.
        onLocationUpdated(new LocationSnapshot(
                info.getLat(), info.getLng(), info.getLocationDesc(), info.getLocTime(), "", ""));
    }

    // 按当前时间检查各窗口是否需要进入或退出；有窗口超时退出时强制刷新配置
    private synchronized void nudgeWindowsByTime() {
        DakaInfo cfg = mCurrentDakaInfo;
        if (cfg == null || cfg.getAutoClockType() == 0) {
            return;
        }
        long nowSec = XApplication.getFixSystemTime() / 1000;
        List<DakaClassPunch> allPunches = cfg.getAllPunch();
        if (allPunches == null) {
            return;
        }
        boolean changed = false;
        for (DakaClassPunch p : allPunches) {
            if (nudgeOnePunch(cfg, p, nowSec)) {
                changed = true;
            }
        }
        // Any window closed for timeout forces a refresh, so the next config shows the updated
        // punched state.
        if (changed) {
            requestRefresh(true);
        }
    }

    // 单窗口按时间判定进出；超时退出时返回 true
    private boolean nudgeOnePunch(DakaInfo cfg, DakaClassPunch punch, long nowSec) {
        if (punch == null) {
            return false;
        }
        int type = punch.getType();
        if (type != 1 && type != 2) {
            return false;
        }
        String groupId = punch.getPunchGroupId();
        WindowKey key = new WindowKey(groupId, type);
        long anchorSec = punch.getShouldClickTimestamp();
        long startSec = anchorSec + offsetSecStart(cfg, type);
        long endSec = anchorSec + offsetSecEnd(cfg, type);
        // Uses the same window sums as scheduleWindow, so timers and nudges agree on the window
        // bounds.
        boolean isPunched = mockHooks().overrideHasPunched(type, punch.hasPunched());
        NudgeAction action = decideNudge(cfg.isAutoDakaEnabled(type), startSec, endSec, nowSec,
                mActiveWindows.contains(key), isPunched);
        if (action == NudgeAction.ENTER) {
            enterLocateWindow(key, endSec);
        } else if (action == NudgeAction.EXIT) {
            exitLocateWindow(key, "tick_timeout");
            return true;
        }
        return false;
    }

    // 纯函数：按启用状态、窗口起止、当前时间、是否活跃、是否已打卡决定动作
    static NudgeAction decideNudge(boolean enabled, long startSec, long endSec, long nowSec,
                                   boolean active, boolean punched) {
        if (endSec <= startSec) {
            return NudgeAction.NOOP;
        }
        if (nowSec >= endSec) {
            // Past the end an active window closes even when auto punch for its type is disabled.
            return active ? NudgeAction.EXIT : NudgeAction.NOOP;
        }
        if (!enabled) {
            return NudgeAction.NOOP;
        }
        // A punched window is never entered here; closing punched windows is left to
        // scheduleWindow and handleHttpDaka.
        if (nowSec >= startSec && !active && !punched) {
            return NudgeAction.ENTER;
        }
        return NudgeAction.NOOP;
    }

    enum NudgeAction {
        NOOP, ENTER, EXIT
    }

    private void handleClassSummary(Event event) {
        // A failed refresh keeps the old config and also skips the submit that a precheck would
        // have started.
        if (!event.isSuccess()) {
            DakaLogger.warn("[自动打卡] CLASS_SUMMARY 失败，保留旧配置");
            return;
        }
        DakaInfo info = event.findReturnParam(DakaInfo.class);
        if (info != null) {
            updateDakaInfo(info);
            List<DakaClassPunchGroup> groups = info.getPunchGroupList();
            List<DakaInfo.DakaSite> sites = info.getSites();
            DakaLogger.log("[自动打卡] 配置解析 autoClockType=" + info.getAutoClockType()
                    + " punchGroups=" + (groups != null ? groups.size() : 0)
                    + " sites=" + (sites != null ? sites.size() : 0)
                    + " firstGroupId=" + (groups != null && !groups.isEmpty()
                            ? groups.get(0).getPunchGroupId() : "null"));
        }
        // A precheck push carries PRECHECK_TAG as its String param; plain refreshes carry none.
        String tag = event.findParam(String.class);
        if (PRECHECK_TAG.equals(tag)) {
            // On success this reads the config just stored; if the result had no DakaInfo, the
            // previous config is used.
            triggerAutoPunch(mCurrentDakaInfo);
        }
    }

    private void handleHttpDaka(Event event) {
        String tag = event.findParam(String.class);
        // Only HTTP_Daka results tagged by this class are handled; other submits and the precheck
        // tag are ignored.
        if (tag == null || !tag.startsWith(SUBMIT_TAG_PREFIX) || PRECHECK_TAG.equals(tag)) {
            return;
        }
        WindowKey key = parseSubmitTag(tag);
        if (key == null) {
            return;
        }
        // The in-flight mark is removed before the outcome is checked, so success and failure both
        // free the key.
        mSubmittingKeys.remove(key);
        if (!mockHooks().overrideHttpDakaSuccess(event.isSuccess())) {
            int errorId = 0;
            if (event.getFailException() instanceof XHttpException) {
                errorId = ((XHttpException) event.getFailException()).getErrorId();
            }
            DakaLogger.warn("[自动打卡] 提交失败 " + key + " errorId=" + errorId
                    + " msg=" + event.getFailMessage());
            // 记录失败时间，进入冷却
            mLastSubmitFailMs.put(key, XApplication.getFixSystemTime());
            return;
        }

        mLastSubmitFailMs.remove(key);
        DakaClassPunch posted = event.findParam(DakaClassPunch.class);
        DakaClassPunch serverPunch = event.findReturnParam(DakaClassPunch.class);
        // When the server returns a punch, its fields are merged into the punch object that was
        // posted.
        if (serverPunch != null && posted != null) {
            posted.updateWith(serverPunch);
        } else if (posted != null && mockHooks().shouldSynthesizeSuccessPunch()) {      // 无返回 punch 时用反射把 clickedTimestamp 设为当前秒
            try {
                Field f = posted.getClass().getDeclaredField("clickedTimestamp");
                f.setAccessible(true);
                f.setLong(posted, System.currentTimeMillis() / 1000);
                DakaLogger.log("[MOCK] 合成 serverPunch clickedTimestamp=now " + key);
            } catch (Throwable ignored) {
            }
        }
        // The record uses the last fix known when the response arrives, with an empty address and
        // 0,0 when there is none.
        LocationSnapshot loc = mLastLocation;
        AutoDakaRecord record = AutoDakaRecord.from(posted,
                loc != null ? loc.address : "",
                loc != null ? loc.lat : 0d,
                loc != null ? loc.lng : 0d);
        AutoDakaRecordStore.add(record);
        AutoDakaMessageManager.getInstance().postSuccessMessage(record);
        AutoDakaSoundPlayer.play(key.type);                              // 成功分支音效提示，失败分支不响
        DakaLogger.log("[自动打卡] 成功 " + key);
        // Once punched, the window closes, so the service and poll stop if it was the last one.
        maybeExitWindowAfterPunch(key);
        requestRefresh(true);
        // 刷新打卡提醒闹钟
        AndroidEventManager.getInstance().pushEvent("/attendance/classes/clicknexttime");
        DakaLogger.log("[自动打卡] 触发刷新打卡提醒闹钟 " + key);
    }

    private void maybeExitWindowAfterPunch(WindowKey key) {
        // Only closes if still active; a window closed earlier by timeout or midnight is left
        // alone.
        if (mActiveWindows.contains(key)) {
            exitLocateWindow(key, "all_done");
        }
    }

    // ======================== 触发提交 ======================== //

    private void triggerAutoPunch(DakaInfo cfg) {
        // Gates per punch, in order: type 1 or 2, enabled, not punched, not in flight, not cooling
        // down, and inside its window.
        if (cfg == null) {
            return;
        }
        long nowSec = XApplication.getFixSystemTime() / 1000;
        List<DakaClassPunch> allPunches = cfg.getAllPunch();
        if (allPunches == null) {
            return;
        }
        for (DakaClassPunch p : allPunches) {
            int type = p.getType();
            if (type != 1 && type != 2) {
                continue;
            }
            if (!cfg.isAutoDakaEnabled(type)) {
                continue;
            }
            WindowKey key = new WindowKey(p.getPunchGroupId(), type);
            if (mockHooks().overrideHasPunched(type, p.hasPunched())) {
                DakaLogger.log("[自动打卡] 今日已打 " + key);
                continue;
            }
            if (mSubmittingKeys.contains(key)) {
                continue;
            }
            Long lastFail = mLastSubmitFailMs.get(key);
            // After a failure at 10:00:00, a precheck at 10:00:40 skips the key and one at
            // 10:01:05 submits again.
            if (lastFail != null && XApplication.getFixSystemTime() - lastFail < SUBMIT_FAIL_COOLDOWN_MS) {
                DakaLogger.log("[自动打卡] " + key + " 冷却中，跳过");
                continue;
            }
            // 时间窗硬闸：仅在窗口时间内提交
            long anchorSec = p.getShouldClickTimestamp();
            long startSec = anchorSec + offsetSecStart(cfg, type);
            long endSec = anchorSec + offsetSecEnd(cfg, type);
            // Both bounds are inclusive and match scheduleWindow's sums, so a precheck landing
            // outside the window never posts.
            if (nowSec < startSec || nowSec > endSec) {
                continue;
            }
            HashMap<String, String> params = buildPunchParams(cfg, p);
            // The key is marked before the push, so a precheck arriving before the response sees
            // it as in flight and skips it.
            mSubmittingKeys.add(key);
            // The punch goes as a param so handleHttpDaka can find it, and the tag encodes the key
            // for parseSubmitTag.
            AndroidEventManager.getInstance().pushEventEx(WQEventCode.HTTP_Daka, null, params, p, buildSubmitTag(key));
            DakaLogger.log("[自动打卡] 触发提交 " + key
                    + " click_data_id=" + params.get("click_data_id")
                    + " type=" + params.get("type")
                    + " is_rang_normal=" + params.get("is_rang_normal")
                    + " is_auto_clock=" + params.get("is_auto_clock")
                    + " lat=" + params.get("lat")
                    + " lng=" + params.get("lng")
                    + " country=" + params.get("country")
                    + " city=" + params.get("city"));
        }
    }

    // 所有未打卡的活跃窗口当前都处于时间异常区间时返回 true
    private boolean isAllActiveWindowsBlockedByTimeError(DakaInfo cfg, long nowSec) {
        // True only if at least one active unpunched window exists and every such window is in a
        // TIME_ERROR range. A window with no matching range counts as not blocked.
        List<DakaClassPunch> allPunches = cfg.getAllPunch();
        if (allPunches == null || allPunches.isEmpty()) {
            return false;
        }
        boolean anyErrorActive = false;
        for (DakaClassPunch p : allPunches) {
            WindowKey key = new WindowKey(p.getPunchGroupId(), p.getType());
            if (!mActiveWindows.contains(key)) {
                continue;
            }
            if (p.hasPunched()) {
                continue;
            }
            DakaPunchStatus status = getTimeStatus(p, nowSec);
            if (status != DakaPunchStatus.TIME_ERROR) {
                return false;
            }
            anyErrorActive = true;
        }
        return anyErrorActive;
    }

    // 扫 punch.timeRangeList 找 nowSec 所属区间；类型字符串归一为 DakaPunchStatus；未命中返 null
    private static DakaPunchStatus getTimeStatus(DakaClassPunch p, long nowSec) {
        List<DakaClassPunch.DakaClassPunchTimeRange> ranges = p.getTimeRangeList();
        if (ranges == null) {
            return null;
        }
        for (DakaClassPunch.DakaClassPunchTimeRange r : ranges) {
            if (nowSec >= r.getStartTime() && nowSec <= r.getEndTime()) {
                return DakaPunchStatus.fromString(r.getRangeType());
            }
        }
        return null;
    }

    private HashMap<String, String> buildPunchParams(DakaInfo cfg, DakaClassPunch punch) {
        // Location fields are added only when a snapshot exists. country and city are always sent,
        // as empty strings when unknown, and is_rang_normal is always 1.
        HashMap<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(punch.getType()));
        // The id is added only when the punch has a group object, but the value comes from
        // getPunchGroupId.
        if (punch.getPunchGroup() != null) {
            params.put("click_data_id", punch.getPunchGroupId());
        }
        params.put("is_rang_normal", "1");
        params.put("is_wifi_clockin", "0");
        LocationSnapshot loc = mLastLocation;
        if (loc != null) {
            params.put("lat", String.valueOf(loc.lat));
            params.put("lng", String.valueOf(loc.lng));
            if (loc.address != null) {
                params.put("location", loc.address);
            }
        }
        String country = loc != null ? loc.country : null;
        String city = loc != null ? loc.city : null;
        params.put("country", country != null ? country : "");
        params.put("city", city != null ? city : "");
        params.put("is_auto_clock", "1");                         // 自动打卡标识
        return params;
    }

    // HTTP tag 编码窗口：autoDaka:type|groupId
    static String buildSubmitTag(WindowKey key) {
        // Key ("g42", 2) encodes to "autoDaka:2|g42".
        return SUBMIT_TAG_PREFIX + key.type + "|" + key.groupId;
    }

    /**
     * Splits at the first '|', so group ids that contain '|' survive the round trip.
     * "autoDaka:precheck" has no '|' and returns null; an empty or non-numeric type returns null
     * too.
     */
    static WindowKey parseSubmitTag(String tag) {
        if (tag == null || !tag.startsWith(SUBMIT_TAG_PREFIX)) {
            return null;
        }
        String body = tag.substring(SUBMIT_TAG_PREFIX.length());
        int sep = body.indexOf('|');
        if (sep <= 0) {
            return null;
        }
        try {
            int type = Integer.parseInt(body.substring(0, sep));
            String groupId = body.substring(sep + 1);
            return new WindowKey(groupId, type);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ======================== 前台跟随 ======================== //

    private int mForegroundActivityCount;

    @Override
    public void onActivityResumed(Activity activity) {
        boolean becameForeground = mForegroundActivityCount == 0;
        mForegroundActivityCount++;
        if (becameForeground == false){
            return;
        }
        // Unforced, so switching between activities (A paused 1→0, B resumed 0→1) triggers at most
        // one refresh per 30 minutes.
        requestRefresh(false);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clamped so a pause without a matching resume can't push the count below zero and block
        // the next foreground refresh.
        mForegroundActivityCount = Math.max(0, mForegroundActivityCount - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private static int pendingFlagImmutable() {
        // Every PendingIntent here gets FLAG_IMMUTABLE, which apps targeting Android 12 or later
        // must state explicitly.
        return PendingIntent.FLAG_IMMUTABLE;
    }

    // 外部位置事件节流：相同坐标且在节流间隔内 → 跳过
    static boolean shouldThrottleExternalTick(long latE6, long lngE6, long now,
                                              long lastLatE6, long lastLngE6, long lastTickMs,
                                              long throttleMs) {
        return latE6 == lastLatE6 && lngE6 == lastLngE6 && (now - lastTickMs) < throttleMs;
    }

    // 窗口标识：打卡组 id + 类型
    public static final class WindowKey {
        public final String groupId;
        public final int type;

        public WindowKey(String groupId, int type) {
            // A null group id becomes empty, so equals, hashCode and the request codes never hit
            // null.
            this.groupId = groupId == null ? "" : groupId;
            this.type = type;
        }

        public Window window() {
            // Type 1 maps to ON; every other type maps to OFF.
            return type == 1 ? Window.ON : Window.OFF;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof WindowKey)) {
                return false;
            }
            WindowKey other = (WindowKey) o;
            return type == other.type && groupId.equals(other.groupId);
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal keys collide correctly in the
            // synchronized sets and map.
            return Objects.hash(groupId, type);
        }

        @Override
        public String toString() {
            // For example "g42:OFF"; used only in logs.
            return groupId + ":" + window();
        }

        // 闹钟 requestCode：base + (groupId.hashCode & 0x7FFF)*4 + type
        int requestCode(int base) {
            // Shifting by two leaves room for the type, so types 1 and 2 of a group get different
            // codes. A group hash whose low 15 bits are 9029 gives 1,000,000 + 36,116 + 1 =
            // 1,036,117 for a start alarm of type 1.
            return base + ((groupId.hashCode() & 0x7fff) << 2) + type;
        }
    }

    public enum Window {
        ON,
        OFF
    }
}

package com.garbenor.waiqing.locate;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PatternMatcher;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.garbenor.compat.ServiceCompat;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.core.module.IMServicePlugin;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.core.module.UserReleaseListener;
import com.garbenor.im.IMBasePlugin;
import com.garbenor.im.IMNotice;
import com.garbenor.im.IMNoticePlugin;
import com.garbenor.im.extention.push.IMNoticePushPlugin;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.KeepAliveManager;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.activity.main.MainActivityTabPlugin;
import com.garbenor.waiqing.activity.main.MainTabInfo;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.http.LoginResultHandlePlugin;
import com.garbenor.waiqing.model.LoginResult;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.watchdog.AppRestartWatchReceiver;
import com.garbenor.waiqing.watchdog.Watchdog;
import com.garbenor.waiqing_core.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class LocateManager implements UserInitialListener, EventManager.OnEventListener, UserReleaseListener,
        LocateServiceListener, LoginResultHandlePlugin, MainActivityTabPlugin, IMNoticePlugin, IMNoticePushPlugin,
        IMServicePlugin, FunctionManager.FunctionInitPlugin {

    /**
     * Created eagerly, so the runners and listeners in the constructor are registered as soon as
     * the class is loaded.
     */
    private static LocateManager instance = new LocateManager();

    private volatile Service mLocateService;

    private AppRestartWatchReceiver appRestartWatchReceiver;
    private LocateInfo mCacheLocateInfo;

    static boolean isCreateChannel;

    public static LocateManager getInstance() {
        return instance;
    }

    private LocateManager() {
        new SimpleRunner(URLUtils.AgreeLocus).register();
        AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_GetLocateInfo, new GetLocateRunner());
        AndroidEventManager.getInstance().addEventListener(URLUtils.AgreeLocus, this);
        AndroidEventManager.getInstance().addEventListener(WQEventCode.HTTP_Daka, this);
        AndroidEventManager.getInstance().addEventListener(EventCode.AppBackground, this);

        AndroidEventManager.getInstance().registerEventRunner(URLUtils.UploadLocation, new UploadLocationRunner());
        AndroidEventManager.getInstance().registerEventRunner(URLUtils.UploadTimelyLocation, new UploadTimelyLocationRunner());
        AndroidEventManager.getInstance().registerEventRunner(URLUtils.LocusRealTimeLocationFix,
                new SimpleRunner(URLUtils.LocusRealTimeLocationFix));
    }

    /**
     * The shorter overloads default to no delay, no action and no forced fetch of locate info.
     */
    public static void startLocateService(LocateInfo data) {
        startLocateService(data, false);
    }

    public static void startLocateService(LocateInfo data, boolean delay) {
        startLocateService(data, delay, null);
    }

    public static void startLocateService(LocateInfo data, boolean delay, String action) {
        startLocateService(data, delay, false, action);
    }

    public static void startLocateService(LocateInfo data, boolean delay, boolean forceGetLocateInfo,
            String action) {
        FileLogger.getInstance("locate").log("LocateManager start LocateService");
        Intent intent = new Intent(XApplication.getApplication(), LocateService.class);
        // The "data" extra is added only when there is data. force_get_locate_info and delay are
        // always sent.
        if (data != null) {
            intent.putExtra("data", data);
        }
        if(action!=null) {
            intent.setAction(action);
        }
        intent.putExtra("force_get_locate_info", forceGetLocateInfo);
        intent.putExtra("delay", delay);
        // The service is started only while a user is logged in. Otherwise the call does nothing
        // apart from the log line.
        if (XApplication.IsLogined()) {
            ServiceCompat.startForegroundService(XApplication.getApplication(), intent);
        }
    }

    public static void stopLocateService() {
        FileLogger.getInstance("locate").log("stopLocateService");
        Intent intent = new Intent(XApplication.getApplication(), LocateService.class);
        intent.setAction(LocateService.ACTION_LOCATE_FINISH);
        XApplication.getApplication().stopService(intent);
    }

    static void setUploadAlarmReceiver(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Moves to the next day, then sets the clock to 00:01:00, so the upload fires one minute
        // after midnight.
        long now = DateUtils.getTimeNextDay(XApplication.getFixSystemTime());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 1);
        cal.set(Calendar.SECOND, 0);
        Intent intent = new Intent(context, AlarmUploadReceiver.class);
        // Must use the same request code, target class and flags as cancelUploadAlarmReceiver.
        // Otherwise am.cancel would not match this PendingIntent and the alarm would stay set.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        WUtils.setAlarmClock(am, cal.getTimeInMillis(), pIntent);
    }

    static void cancelUploadAlarmReceiver(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmUploadReceiver.class);
        // Rebuilds the PendingIntent exactly as setUploadAlarmReceiver does so the system treats
        // it as the same alarm.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pIntent);
    }

    @Override
    public void onEventRunEnd(Event event) {
        if (event.isEventCode(URLUtils.AgreeLocus)) {
            if (event.isSuccess()) {
                // After a successful consent or clock-in, the service is restarted and forced to
                // fetch the locate info again.
                startLocateService(null, false, true, null);
            }
        } else if (event.getEventCode() == WQEventCode.HTTP_Daka) {
            if (event.isSuccess()) {
                startLocateService(null, false, true, null);
            }
        } else if (event.getEventCode() == EventCode.AppBackground) {

        }
    }

    @Override
    public MainTabInfo onLoadTab(MainActivity act) {
        startLocateService(null);
        return null;
    }

    @Override
    public void onUserInitial(String userUUID, boolean autoLogin) {
        if (autoLogin) {
            startLocateService(null);
        }
        // 注册包重启监听
        if (appRestartWatchReceiver == null) {
            // Registered only once per login. onUserRelease unregisters it and sets it to null, so
            // the next login registers it again.
            appRestartWatchReceiver = new AppRestartWatchReceiver();
            IntentFilter intent = new IntentFilter("android.intent.action.PACKAGE_RESTARTED");
            intent.addDataScheme("package");
            // Only restarts of this app's own package match the filter.
            intent.addDataSchemeSpecificPart(XApplication.getApplication().getPackageName(), PatternMatcher.PATTERN_LITERAL);
            XApplication.getApplication().registerReceiver(appRestartWatchReceiver, intent);
        }
    }

    @Override
    public void onUserRelease(String lastUserUUID) {
        stopLocateService();
        // 取消监听
        if (appRestartWatchReceiver != null) {
            XApplication.getApplication().unregisterReceiver(appRestartWatchReceiver);
            appRestartWatchReceiver = null;
        }
    }

    private LocateIMPlugin mIMPlugin;

    @Override
    public IMBasePlugin createIMPlugin() {
        mIMPlugin = new LocateIMPlugin();
        return mIMPlugin;
    }

    @Override
    public void onHandlePushIMNotice(IMNotice notice) {
        if (isNoticeLocate(notice)) {
            requestTimelyLocation(notice);
        }
    }

    @Override
    public void onHandleIMNotice(IMNotice notice) {
        if (isNoticeLocate(notice)) {
            // sendLocateStart runs only after createIMPlugin has made the plugin. The location
            // request goes out either way.
            if (mIMPlugin != null) {
                mIMPlugin.sendLocateStart(notice);
            }
            requestTimelyLocation(notice);
        } else if (notice.isType("locatereply")) {

            HashMap<String, String> map = new HashMap<>();
            try {
                // The content must be JSON with a "uid". Otherwise the exception is swallowed and
                // the notice keeps its original content.
                JSONObject jo = new JSONObject(notice.mContent);
                String uid = jo.getString("uid");
                map.put("uid", uid);
                // The time is sent in seconds.
                jo.put("time", XApplication.getFixSystemTime() / 1000);
                map.put("location_data", jo.toString());
                Event event = AndroidEventManager.getInstance().runEvent(URLUtils.LocusRealTimeLocationFix,
                        map);
                if (event.isSuccess()) {
                    JSONObject jo_result = event.findReturnParam(JSONObject.class);
                    // When the server returns corrected location data, it replaces the notice
                    // content, with the uid added back.
                    if (jo_result.has("location_data")) {
                        JSONObject locationJo = jo_result.getJSONObject("location_data");
                        locationJo.put("uid", uid);
                        notice.mContent = locationJo.toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("uploadlocation".equals(notice.mType)) {
            final String content = notice.mContent;
            try {
                final LocateInfo li = new LocateInfo(new JSONObject(content));
                // islocation 0 stops reporting, 1 starts it with the received settings, and 2 asks
                // the user for consent. Any other value is ignored. The notify event is sent
                // before the service is stopped or started.
                if (li.islocation == 0) {// 停止上报
                    AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_UploadLocation, li);
                    stopLocateService();
                } else if (li.islocation == 1) { // 开启定位
                    AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_UploadLocation, li);
                    LocateManager.startLocateService(li);
                } else if (li.islocation == 2) { // 请求用户同意上报
                    // The consent screen is launched from the main thread because IM notices may
                    // arrive on another thread.
                    XApplication.getMainThreadHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            UploadLocationAgreeActivity.launch(WQApplication.getApplication(), li);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isNoticeLocate(IMNotice notice) {
        return "locate".equals(notice.mType);
    }

    private static class UploadTimelyLocation implements XLocationManager.OnGetLocationListener {

        PowerManager.WakeLock wakeLock;
        String uid;
        String time;

        public UploadTimelyLocation(String uid, String time) {
            this.uid = uid;
            this.time = time;

            PowerManager pm = (PowerManager) XApplication.getApplication().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TimelyLocate");
            // The wake lock and the location request both use 20 seconds, so the device stays
            // awake for as long as the fix may take.
            wakeLock.acquire(20 * 1000);

            XLocationManager.requestGetLocation(this, 20 * 1000, true, "推送通知实时定位");
        }

        @Override
        public void onGetLocationFinished(XLocation location,
                boolean isSuccess) {
            if (isSuccess) {
                // The notice content is used as the report time. When it is empty, the current
                // fixed time in seconds is sent instead.
                if (TextUtils.isEmpty(time)) {
                    AndroidEventManager.getInstance().pushEvent(URLUtils.UploadTimelyLocation, uid,
                            location, String.valueOf(XApplication.getFixSystemTime() / 1000));
                } else {
                    AndroidEventManager.getInstance().pushEvent(URLUtils.UploadTimelyLocation, uid,
                            location, time);
                }

                // Requests from "admin" get no IM reply. The result goes only to the upload event.
                if (!"admin".equals(uid)) {
                    AndroidEventManager.getInstance().pushEvent(WQEventCode.IM_SendLocateReply, uid,
                            location);// 回复定位结果
                }
            } else {
                // A failure is reported to the server only when the notice carried a time. The
                // extra "2" marks the report as failed.
                if (!TextUtils.isEmpty(time)) {
                    AndroidEventManager.getInstance().pushEvent(URLUtils.UploadTimelyLocation, uid,
                            null, time, "2");// 定位失败
                }
                if (!"admin".equals(uid)) {
                    AndroidEventManager.getInstance().pushEvent(WQEventCode.IM_SendLocateFail, uid); // 回复定位失败
                }
            }
        }

    }

    public static void requestTimelyLocation(IMNotice notice) {
        new UploadTimelyLocation(notice.mFromId, notice.mContent);
    }

    @Override
    public void onFunctionInited() {
    }

    @Override
    public void onHandleLoginResult(LoginResult result, boolean autoLogin) {
        mIsOpenWd = result.is_open_daemon;
        WQSharedPreferenceDefine.setBooleanValue("open_wd", mIsOpenWd);

        // Stored as true only when the server asks for it and function "109" has been bought.
        if (result.is_need_reimbursement) {
            WQSharedPreferenceDefine.setBooleanValue("is_need_reimbursement",
                    FunctionManager.getInstance()
                            .isBuy("109"));
        } else {
            WQSharedPreferenceDefine.setBooleanValue("is_need_reimbursement",
                    false);
        }
        WQSharedPreferenceDefine.setBooleanValue("is_show_add_visit_plan",
                result.is_show_add_visit_plan);
        WQSharedPreferenceDefine.setBooleanValue("is_use_high_sea",
                result.is_use_high_sea);
    }

    private Boolean mIsOpenWd;

    public boolean isOpenWd() {
        // Read lazily. It defaults to true when no login result has ever stored a value.
        // onHandleLoginResult overwrites both this cache and the stored value.
        if (mIsOpenWd == null) {
            mIsOpenWd = WQSharedPreferenceDefine.getBooleanValue("open_wd", true);
        }
        return mIsOpenWd;
    }

    @Override
    public void onLocateServiceCreated(Service ls) {
    }

    @Override
    public void onLocateStarted(Service ls, long beginIntervalTime) {
        if (isOpenWd()) {
            // 启动Watchdog
            Watchdog.start(XApplication.getApplication());
        }
        KeepAliveManager.getInstance().start();

        // The service is kept only while functions are not yet initialised.
        // onLocateServiceDestroyed clears it.
        if (!FunctionManager.getInstance().isFunctionInited()) {
            mLocateService = ls;
        }
    }

    public int buildFocegroundId() {
        return XApplication.getApplication().buildFocegroundId();
    }

    private void startForegroundNotificationX(Service ls) {
        try {
            // Looked up by reflection. Where Context has no startForegroundService, the exception
            // leads to the fallback below.
            Method startForegroundService = Context.class.getMethod("startForegroundService",
                    Intent.class);
            Intent intent = new Intent(XApplication.getApplication(), LocateFocegroundService.class);
            startForegroundService.invoke(XApplication.getApplication(), intent);
        } catch (Exception e) {
            try {
                e.printStackTrace();

                FileLogger.getInstance("locate").log(new FileLogger.Record(e));

                // Fallback: the locate service itself becomes foreground with a plain
                // notification.
                Notification no = buildForegroundNotificationX();
                ls.startForeground(buildFocegroundId(), no);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    public final Notification buildForegroundNotificationX() {
        NotificationCompatBuilder builder = new NotificationCompatBuilder(
                XApplication.getApplication());

        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(XApplication.getApplication().getString(R.string.app_name))
                .setContentText(WUtils.getString(R.string.locus_notification_tip))
                .setWhen(System.currentTimeMillis());

        return builder.build();
    }

    @Override
    public void onLocateServiceDestroyed(Service ls) {
        // On API 26 and above, the separate foreground service is stopped. Below that, the locate
        // service drops its own foreground state and its notification.
        if (Build.VERSION.SDK_INT >= 26) {
            Intent intent = new Intent(XApplication.getApplication(),
                    LocateFocegroundService.class);
            XApplication.getApplication().stopService(intent);
        } else {
            ls.stopForeground(true);
        }
        KeepAliveManager.getInstance().stop();

        mLocateService = null;
    }

    public void cacheLocateInfo(LocateInfo li) {
        mCacheLocateInfo = li;
    }

    public LocateInfo cacheLocateInfo() {
        return mCacheLocateInfo;
    }

    Notification buildFocegroundNotification() {

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) XApplication.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel has no sound, no badge and is hidden on the lock screen. The builder
            // below must use this same id.
            String channelId = XApplication.getApplication().getPackageName() + ".nosound";
            String channelName = "工具栏";

            // The channel is created at most once per process. The flag is set only after creation
            // succeeds, so a failed attempt is retried on the next build.
            if (!isCreateChannel) {
                try {
                    NotificationChannel notificationChannel = new NotificationChannel(channelId,
                            channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setShowBadge(false);
                    notificationChannel.setSound(null, null);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                    notificationManager.createNotificationChannel(notificationChannel);
                    isCreateChannel = true;
                    FileLogger.getInstance("locate").log("CreateChannel Success");
                } catch (Exception e) {
                    e.printStackTrace();
                    FileLogger.getInstance("locate").log(new FileLogger.Record(e));
                }
            }

            try {
                builder = new NotificationCompat.Builder(XApplication.getApplication(), channelId);
                FileLogger.getInstance("locate").log("CreateNotificationBuilder Success");
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.getInstance("locate").log(new FileLogger.Record(e));

                builder = new NotificationCompat.Builder(XApplication.getApplication());
            }
        } else {
            builder = new NotificationCompat.Builder(XApplication.getApplication());
        }

        List<RemoteUIBuilder> listUIBuilder = new ArrayList<RemoteUIBuilder>();
        Iterator<RemoteUIPlugin> it = XApplication.getManagers(RemoteUIPlugin.class)
                .iterator();
        while (it.hasNext()) {
            RemoteUIPlugin uiPlugin = it.next();
            uiPlugin.onAddRemoteUIBuilder(listUIBuilder);
        }

        Collection<RemoteUISortPlugin> collection = XApplication
                .getManagers(RemoteUISortPlugin.class);
        // Only the first RemoteUISortPlugin gets to sort. The built-in order below applies only
        // when no such plugin exists.
        if (collection.size() > 0) {
            Iterator<RemoteUISortPlugin> sortIt = collection.iterator();
            if (sortIt.hasNext()) {
                sortIt.next().onSortRemoteUI(listUIBuilder);
            }
        } else {
            final List<String> orderList = new ArrayList<String>();
            orderList.add("1");
            orderList.add("8");
            orderList.add("35");
            orderList.add("25");
            orderList.add("9");
            orderList.add("21");
            orderList.add("18");
            orderList.add("39");
            orderList.add("12");
            orderList.add("22");
            orderList.add("30");
            orderList.add("23");
            orderList.add("13");
            orderList.add("2");
            orderList.add("3");
            orderList.add("7");
            orderList.add("114");
            // Function ids listed in orderList sort by their position in it. For example, "8"
            // (position 1) goes before "35" (position 2). Ids not in the list get
            // Integer.MAX_VALUE, so they sort after all listed ones. Both positions are never
            // negative, so the subtraction cannot overflow. Collections.sort is stable, so
            // unlisted ids keep the order the plugins added them in.
            Collections.sort(listUIBuilder, new Comparator<RemoteUIBuilder>() {

                @Override
                public int compare(RemoteUIBuilder lhs, RemoteUIBuilder rhs) {
                    int leftPos = orderList.indexOf(lhs.mFunId);
                    if (leftPos < 0) {
                        leftPos = Integer.MAX_VALUE;
                    }
                    int rightPos = orderList.indexOf(rhs.mFunId);
                    if (rightPos < 0) {
                        rightPos = Integer.MAX_VALUE;
                    }
                    return leftPos - rightPos;
                }
            });
        }

        builder.setOngoing(true);
        // With no plugin entries, a plain title-and-text notification is returned, and no custom
        // views are built.
        if (listUIBuilder.size() > 0) {
            builder.setSmallIcon(R.drawable.default_ptr_rotate).setTicker(" ").setContentText(" ")
                    .setContentTitle(XApplication.getApplication().getString(R.string.app_name))
                    .setWhen(System.currentTimeMillis());
        } else {
            builder.setSmallIcon(R.drawable.default_ptr_rotate)
                    .setContentTitle(XApplication.getApplication().getString(R.string.app_name))
                    .setContentText(WUtils.getString(R.string.locus_notification_tip))
                    .setWhen(System.currentTimeMillis());
            return builder.build();
        }

        RemoteViews remote = new RemoteViews(XApplication.getApplication().getPackageName(),
                R.layout.notification_locate_removeview);
        int index = 0;

        index = setRemoteFun(remote, listUIBuilder, R.id.view1, R.id.tv1, R.id.iv1, index);
        index = setRemoteFun(remote, listUIBuilder, R.id.view2, R.id.tv2, R.id.iv2, index);
        index = setRemoteFun(remote, listUIBuilder, R.id.view3, R.id.tv3, R.id.iv3, index);
        index = setRemoteFun(remote, listUIBuilder, R.id.view4, R.id.tv4, R.id.iv4, index);
        // 更多
        remote.setImageViewResource(R.id.iv5, R.drawable.notify2_solid_more);
        remote.setTextViewText(R.id.tv5, WUtils.getString(R.string.more));
        // 更多点击跳转
        Intent intent = SystemUtils.createSingleTaskIntent(XApplication.getApplication(),
                MainActivity.class);
        // This action makes the "more" Intent differ from the content Intent. That way both
        // PendingIntents, which share request code 0, stay separate instead of one replacing the
        // other.
        intent.setAction("collapse_status_bar");
        PendingIntent moreIntent = PendingIntent.getActivity(XApplication.getApplication(), 0,
                intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remote.setOnClickPendingIntent(R.id.view5, moreIntent);

        // The collapsed view shows only the header layout. The expanded view shows four function
        // slots plus "more".
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        RemoteViews headRemote = new RemoteViews(XApplication.getApplication().getPackageName(),
                R.layout.notification_locate_head_removeview);
        builder.setCustomContentView(headRemote);
        builder.setCustomBigContentView(remote);
        builder.setContentIntent(PendingIntent.getActivity(XApplication.getApplication(), 0,
                SystemUtils.createSingleTaskIntent(XApplication.getApplication(), MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.build();
    }

    /**
     * Fills one notification slot and returns the index after the entry it used, so the next call
     * continues from there. For example, with [A(filtered), B, C]: slot 1 shows B and returns 2,
     * slot 2 shows C and returns 3, and slots 3 and 4 stay empty.
     */
    public int setRemoteFun(RemoteViews remote, List<RemoteUIBuilder> listUIBuilder, int layout,
                            int nameId, int iconId, int index) {
        RemoteUIBuilder builder = null;
        // Skips entries rejected by WQApplication.filterFunction and consumes the first accepted
        // one. If the list runs out, builder stays null and this slot's views are left as the
        // layout defines them.
        do {
            builder = null;
            if (index < listUIBuilder.size()) {
                builder = listUIBuilder.get(index);
                index++;
            }
        } while (null != builder && WQApplication.filterFunction(builder.mFunId));
        if (null != builder) {
            remote.setTextViewText(nameId, builder.mName);
            // An icon of 0 or less leaves the layout's default image in place.
            if (builder.mIcon > 0) {
                remote.setImageViewResource(iconId, builder.mIcon);
            }
            if (null != builder.mIntent) {
                remote.setOnClickPendingIntent(layout, PendingIntent.getActivity(
                        XApplication.getApplication(), 0, builder.mIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return index;
    }

    private static class NotificationCompatBuilder {

        BaseNotificationBuilder mBuilderImpl;

        public NotificationCompatBuilder(Context context) {
            mBuilderImpl = new NotificationBuilder8(context);
        }

        public NotificationCompatBuilder(Context context, String channelId) throws Exception {
            mBuilderImpl = new NotificationBuilder11(context, channelId);
        }

        public NotificationCompatBuilder setSmallIcon(int icon) {
            mBuilderImpl.setSmallIcon(icon);
            return this;
        }

        public NotificationCompatBuilder setTickerText(CharSequence tickerText) {
            mBuilderImpl.setTickerText(tickerText);
            return this;
        }

        public NotificationCompatBuilder setWhen(long when) {
            mBuilderImpl.setWhen(when);
            return this;
        }

        public NotificationCompatBuilder setContent(RemoteViews views) {
            mBuilderImpl.setContent(views);
            return this;
        }

        public NotificationCompatBuilder setContentIntent(PendingIntent intent) {
            mBuilderImpl.setContentIntent(intent);
            return this;
        }

        public NotificationCompatBuilder setContentTitle(CharSequence title) {
            mBuilderImpl.setContentTitle(title);
            return this;
        }

        public NotificationCompatBuilder setContentText(CharSequence text) {
            mBuilderImpl.setContentText(text);
            return this;
        }

        public NotificationCompatBuilder setOngoing(Boolean b) {
            mBuilderImpl.setOngoing(b);
            return this;
        }

        public Notification build() {
            return mBuilderImpl.build();
        }
    }

    private static abstract class BaseNotificationBuilder {

        public BaseNotificationBuilder(Context context) {

        }

        public BaseNotificationBuilder(Context context, String channelId) throws Exception {
        }

        public abstract void setSmallIcon(int icon);

        public abstract void setTickerText(CharSequence tickerText);

        public abstract void setWhen(long when);

        public abstract void setContent(RemoteViews views);

        public abstract void setContentIntent(PendingIntent intent);

        public abstract void setContentTitle(CharSequence title);

        public abstract void setContentText(CharSequence text);

        public abstract void setOngoing(boolean b);

        public abstract Notification build();
    }

    private static class NotificationBuilder11 extends BaseNotificationBuilder {

        private Notification.Builder mBuilder;

        public NotificationBuilder11(Context context) {
            super(context);
            mBuilder = new Notification.Builder(context);
        }

        public NotificationBuilder11(Context context, String channelId) throws Exception {
            super(context, channelId);
            // The (Context, String) constructor exists only on API 26 and above. On older
            // platforms this throws, and callers must be ready for it.
            mBuilder = Notification.Builder.class.getConstructor(Context.class, String.class)
                    .newInstance(XApplication.getApplication(), channelId);
        }

        @Override
        public void setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
        }

        @Override
        public void setTickerText(CharSequence tickerText) {
            mBuilder.setTicker(tickerText);
        }

        @Override
        public void setWhen(long when) {
            mBuilder.setWhen(when);
        }

        @Override
        public void setContent(RemoteViews views) {
            mBuilder.setContent(views);
        }

        @Override
        public void setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
        }

        @Override
        public void setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
        }

        @Override
        public void setContentText(CharSequence text) {
            mBuilder.setContentText(text);
        }

        @Override
        public Notification build() {
            // Below API 16 the older getNotification call is used.
            if (Build.VERSION.SDK_INT >= 16) {
                return mBuilder.build();
            } else {
                return mBuilder.getNotification();
            }
        }

        @Override
        public void setOngoing(boolean b) {
            mBuilder.setOngoing(b);
        }
    }

    private static class NotificationBuilder8 extends BaseNotificationBuilder {

        Notification mNotification = new Notification();
        long mWhen;
        CharSequence mContentTitle;
        CharSequence mContentText;
        PendingIntent mContentIntent;

        public NotificationBuilder8(Context context) {
            super(context);
        }

        @Override
        public void setSmallIcon(int icon) {
            mNotification.icon = icon;
        }

        @Override
        public void setTickerText(CharSequence tickerText) {
            mNotification.tickerText = tickerText;
        }

        @Override
        public void setWhen(long when) {
            mWhen = when;
            mNotification.when = mWhen;
        }

        @Override
        public void setContent(RemoteViews views) {
            mNotification.contentView = views;
        }

        @Override
        public void setContentIntent(PendingIntent intent) {
            mContentIntent = intent;
        }

        @Override
        public void setContentTitle(CharSequence title) {
            mContentTitle = title;
        }

        @Override
        public void setContentText(CharSequence text) {
            mContentText = text;
        }

        @Override
        public Notification build() {
            // Without a custom content view, a standard notification is built from the stored
            // title, text and intent. Only the when value is carried over from the fields set
            // earlier.
            if (mNotification.contentView == null) {
                mNotification = com.garbenor.compat.NotificationCompat.buildNotification(mContentTitle, mContentText,
                        mContentIntent);
                mNotification.when = mWhen;
            } else {
                mNotification.contentIntent = mContentIntent;
            }
            return mNotification;
        }

        @Override
        public void setOngoing(boolean b) {

        }
    }
}

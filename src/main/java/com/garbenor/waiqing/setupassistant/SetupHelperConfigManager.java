/*
 * Holds the setup-helper settings (manual confirm, repeat reminder on or off, reminder minutes)
 * for the signed-in user and decides when to ask for fresh ones. onUserInitial loads the saved
 * values from user shared preferences once, registers a lifecycle listener and requests a fetch.
 * Login results and resumes of MainActivity also request fetches, and a self-reposting runnable
 * requests one every 10 minutes in debug or every 30 in release while an activity is resumed.
 * Fetch requests go out as an Http_FetchSetupHelperConfig event, and updateConfig, given a new
 * config, stores it, writes it to preferences and raises Notify_SetupHelperStatusChanged. All
 * fetch requests share one 30-second debounce on mLastFetchTime, which onUserRelease resets
 * together with the load flag.
 */
package com.garbenor.waiqing.setupassistant;

import android.app.Activity;
import android.app.Application;

import com.garbenor.common.UserSharedPreferenceDefine;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.SafeHandler;
import com.garbenor.core.XApplication;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.core.module.UserReleaseListener;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.http.LoginResultHandlePlugin;
import com.garbenor.waiqing.model.LoginResult;

public class SetupHelperConfigManager implements LoginResultHandlePlugin, UserInitialListener, UserReleaseListener {

    private static final SetupHelperConfigManager INSTANCE = new SetupHelperConfigManager();

    public static SetupHelperConfigManager getInstance() {
        return INSTANCE;
    }

    private SetupHelperConfigManager() {
    }

    private SetupHelperLogger logger() {
        return SetupHelperLogger.getInstance();
    }

    /**
     * Starts as defaultConfig and is only ever replaced with a new object here, so volatile is
     * enough for readers on other threads to see a replacement without taking the lock.
     */
    private volatile SetupHelperConfig mConfig = SetupHelperConfig.defaultConfig();

    /**
     * Time of the last fetch request or config update. 0 means none yet, so the first triggerFetch
     * after start or release always passes the debounce, because now - 0 is far above 30000.
     */
    private volatile long mLastFetchTime = 0;
    /**
     * Guards loadFromSpIfNeeded. onUserRelease clears it, so the next user initial reads
     * preferences again.
     */
    private volatile boolean mLoadedFromSp = false;

    private static final long DEBOUNCE_WINDOW_MS = 30000L;

    private static final long PERIODIC_INTERVAL_DEBUG_MS = 600000L;
    private static final long PERIODIC_INTERVAL_PROD_MS = 1800000L;

    /**
     * Number of activities currently resumed. Only the lifecycle callbacks below change it.
     */
    private int mResumedCount = 0;
    private final SafeHandler mPeriodicHandler = new SafeHandler();

    private final Runnable mPeriodicFetchRunnable = new Runnable() {
        @Override
        public void run() {
            triggerFetch("periodic");
            SetupHelperStatusManager.getInstance().reportAsync("periodic");
            // Reposting from inside run makes the fetch repeat until stopPeriodicFetch removes it.
            // Each repeat still goes through the triggerFetch debounce.
            mPeriodicHandler.postDelayed(this, getPeriodicInterval());
        }
    };

    private long getPeriodicInterval() {
        return SystemUtils.isDebug() ? PERIODIC_INTERVAL_DEBUG_MS : PERIODIC_INTERVAL_PROD_MS;
    }

    public synchronized void updateConfig(SetupHelperConfig config) {
        if (config == null) {
            return;
        }
        // Setting mLastFetchTime here also debounces fetches. After an update at t=0, a
        // triggerFetch at t=20s returns early, while one at t=31s goes through.
        mConfig = config;
        mLastFetchTime = System.currentTimeMillis();
        // Written under the same keys loadFromSpIfNeeded reads, so the next session starts from
        // these values before any fetch completes.
        UserSharedPreferenceDefine.setBoolValue(
                "setup_helper_require_manual_confirm",
                config.isRequireManualConfirm());
        UserSharedPreferenceDefine.setBoolValue(
                "setup_helper_repeat_remind_enabled",
                config.isRepeatRemindEnabled());
        UserSharedPreferenceDefine.setIntValue(
                "setup_helper_repeat_remind_minutes",
                config.getRepeatRemindMinutes());
        logger().log("updateConfig D=" + config.isRequireManualConfirm()
                + " D7=" + config.isRepeatRemindEnabled()
                + " D8=" + config.getRepeatRemindMinutes());

        AndroidEventManager.getInstance().runEvent(
                WQEventCode.Notify_SetupHelperStatusChanged);

    }

    public boolean isRequireManualConfirm() {
        return mConfig.isRequireManualConfirm();
    }

    public boolean isRepeatRemindEnabled() {
        return mConfig.isRepeatRemindEnabled();
    }

    public int getRepeatRemindMinutes() {
        return mConfig.getRepeatRemindMinutes();
    }

    public SetupHelperConfig getCurrentConfig() {
        return mConfig;
    }

    private synchronized void loadFromSpIfNeeded() {
        if (mLoadedFromSp) {
            return;
        }
        // The flag is set before the read. If the read throws, it is not retried until
        // onUserRelease clears the flag, and mConfig keeps its previous value.
        mLoadedFromSp = true;
        try {
            // Defaults used when nothing was saved: manual confirm off, repeat reminder on, and
            // REPEAT_REMIND_DEFAULT_MINUTES.
            boolean require = UserSharedPreferenceDefine.getBoolValue(
                    "setup_helper_require_manual_confirm", false);
            boolean repeatRemindEnabled = UserSharedPreferenceDefine.getBoolValue(
                    "setup_helper_repeat_remind_enabled", true);
            int repeatRemindMinutes = UserSharedPreferenceDefine.getIntValue(
                    "setup_helper_repeat_remind_minutes", SetupHelperConfig.REPEAT_REMIND_DEFAULT_MINUTES);
            // Stored minutes pass through withClampedRepeatRemindMinutes before use. The log line
            // below prints the raw stored value.
            mConfig = new SetupHelperConfig(require, repeatRemindEnabled,
                    SetupHelperConfig.withClampedRepeatRemindMinutes(repeatRemindMinutes));
            logger().log("loadFromSp D=" + require + " D7=" + repeatRemindEnabled + " D8=" + repeatRemindMinutes);
        } catch (Exception e) {
            logger().warn("loadFromSp failed: " + e.getMessage());
        }
    }

    public void triggerFetch(String source) {
        long now = System.currentTimeMillis();
        // Skip fetches that come too soon after the previous one
        if (now - mLastFetchTime < DEBOUNCE_WINDOW_MS) {
            logger().log("triggerFetch debounced source=" + source);
            return;
        }
        // The timestamp is taken before the push, so a push that throws still blocks further
        // requests for the next 30 seconds.
        mLastFetchTime = now;
        logger().log("triggerFetch source=" + source);
        try {
            AndroidEventManager.getInstance().pushEventEx(
                    WQEventCode.Http_FetchSetupHelperConfig, null, new Object[]{source});
        } catch (Exception e) {
            logger().warn("triggerFetch pushEvent failed: " + e.getMessage());
        }
    }

    private boolean mActivityCallbacksRegistered = false;

    private synchronized void registerActivityLifecycleIfNeeded() {
        if (mActivityCallbacksRegistered) {
            return;
        }
        // The flag is set before the null check, so registration is attempted at most once for
        // this singleton, even if no Application is available at that moment.
        mActivityCallbacksRegistered = true;
        Application app = XApplication.getApplication();
        if (app == null) {
            return;
        }
        app.registerActivityLifecycleCallbacks(new SimpleActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Any resumed activity counts toward the foreground and becomes the blocking
                // manager's foreground activity. Only MainActivity triggers a fetch, the periodic
                // timer and the full check.
                mResumedCount++;
                SetupHelperBlockingManager.getInstance().setForegroundActivity(activity);
                if (activity instanceof MainActivity) {
                    triggerFetch("foreground");
                    startPeriodicFetch();
                    SetupHelperBlockingManager.getInstance().runFullCheckIfNeeded(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The floor at zero keeps the count from going negative if pauses outnumber
                // resumes, for example for an activity resumed before the callbacks were
                // registered.
                if (mResumedCount > 0) {
                    mResumedCount--;
                }
                if (mResumedCount <= 0) {
                    mResumedCount = 0;
                    stopPeriodicFetch();
                    SetupHelperBlockingManager.getInstance().setForegroundActivity(null);
                }
            }
        });
    }

    private synchronized void startPeriodicFetch() {
        // Removing first keeps a single pending copy, so resuming MainActivity twice does not
        // double the periodic rate.
        mPeriodicHandler.removeCallbacks(mPeriodicFetchRunnable);
        mPeriodicHandler.postDelayed(mPeriodicFetchRunnable, getPeriodicInterval());
    }

    private synchronized void stopPeriodicFetch() {
        mPeriodicHandler.removeCallbacks(mPeriodicFetchRunnable);
    }

    @Override
    public void onHandleLoginResult(LoginResult result, boolean auto) {
        String source = auto ? "auto_login" : "login";
        triggerFetch(source);
        SetupHelperStatusManager.getInstance().reportAsync(source);
    }

    @Override
    public void onUserInitial(String userId, boolean registe) {
        loadFromSpIfNeeded();
        registerActivityLifecycleIfNeeded();
        triggerFetch("user_initial");
    }

    @Override
    public void onUserRelease(String userId) {
        stopPeriodicFetch();
        // Resetting to 0 lets the next user's first fetch go through at once. mConfig itself is
        // left as it is until the next load or update.
        mLastFetchTime = 0;
        mLoadedFromSp = false;

        SetupHelperReminderManager.getInstance().onUserLogout();
        logger().log("onUserRelease user=" + userId);
    }

}

/*
 * Counts unfinished setup items in the location, app and battery groups and decides whether to
 * show a blocking dialog for them. runFullCheck gets the three per-group counts from
 * countIncomplete and caches them with a timestamp for five minutes. runFullCheckIfNeeded lets
 * foreground calls through at most once per 30 seconds, runs the check on a background thread,
 * asks the reminder manager whether to skip, and then posts showBlockingModal to the UI thread.
 * The counts and timestamps are shared under mLock, while the open dialog and the foreground
 * activity are held only through weak references.
 */
package com.garbenor.waiqing.setupassistant;

import android.app.Activity;

import com.garbenor.core.XApplication;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.waiqing.tools.SetAdapter;
import com.garbenor.waiqing.tools.itemprovider.SetItemProvider;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 阻断管理器。
 *
 * <p>职责：</p>
 * <ul>
 *   <li>完善度全量核对（按各组 items 的系统检测或手动确认状态，由 requireManualConfirm 决定判定方式）</li>
 *   <li>结果缓存（300 秒内复用）</li>
 *   <li>前台 30 秒去重（{@link #runFullCheckIfNeeded(Activity)} 仅在 30 秒边界后才真正跑核对）</li>
 *   <li>弹窗去重（{@link #mShowingDialogRef} 检查 isShowing）</li>
 *   <li>点击"前往完成"跳转由 {@link SetupHelperBlockingDialog} 自身负责</li>
 * </ul>
 */
public class SetupHelperBlockingManager implements AppBaseListener {

    /**
     * Created when the class loads, and the private constructor keeps it the only instance.
     */
    private static final SetupHelperBlockingManager INSTANCE = new SetupHelperBlockingManager();

    public static SetupHelperBlockingManager getInstance() {
        return INSTANCE;
    }

    /** 缓存有效期（毫秒） */
    private static final long CACHE_VALID_MS = 5 * 60 * 1000L;
    /** 前台场景去重窗口（毫秒） */
    private static final long FOREGROUND_DEBOUNCE_MS = 30 * 1000L;

    /**
     * Guards the two timestamps and the four cached counts. isSetupIncomplete calls runFullCheck
     * while already holding it, which works because Java monitors are reentrant.
     */
    private final Object mLock = new Object();
    /**
     * Zero means never checked or invalidated. isSetupIncomplete uses that to force a first check,
     * and since now minus zero is far above five minutes, runFullCheck then recomputes.
     */
    private long mLastCheckTime = 0;
    private long mLastForegroundCheckTime = 0;
    private int mCachedLocationIncomplete = 0;
    private int mCachedAppIncomplete = 0;
    private int mCachedBatteryIncomplete = 0;
    private int mCachedTotalIncomplete = 0;
    /**
     * A non-null reference whose dialog is still showing stops a second dialog. onDialogDismissed
     * clears it.
     */
    private WeakReference<SetupHelperBlockingDialog> mShowingDialogRef = null;
    /** 当前前台 Activity 的弱引用（弱引用避免持有 Activity 内存泄漏） */
    private volatile WeakReference<Activity> mForegroundActivityRef = null;

    private SetupHelperBlockingManager() {
    }

    /**
     * 设置当前前台 Activity。
     * 传 null 表示清除引用。
     */
    public void setForegroundActivity(Activity activity) {
        mForegroundActivityRef = (activity == null) ? null : new WeakReference<>(activity);
    }

    /**
     * 取当前前台 Activity；无前台或已 finishing / destroy 返回 null。
     */
    public Activity getCurrentForegroundActivity() {
        // Reads the volatile field once into a local, so a concurrent setForegroundActivity cannot
        // swap it between the null check and get().
        WeakReference<Activity> ref = mForegroundActivityRef;
        if (ref == null) return null;
        Activity activity = ref.get();
        if (activity == null) return null;
        if (activity.isFinishing() || activity.isDestroyed()) return null;
        return activity;
    }

    /**
     * 全量核对所有 item。结果缓存至 mLastCheckTime + 总数。
     *
     * @return 未完成项总数
     */
    public int runFullCheck() {
        synchronized (mLock) {
            long now = System.currentTimeMillis();
            // Example: a check done at 0 s is reused by calls up to 299.999 s, and a call at 300 s
            // recomputes.
            if (now - mLastCheckTime < CACHE_VALID_MS) {
                return mCachedTotalIncomplete;
            }
            try {
                SetItemProvider provider = SetItemProvider.obtainProvider();
                mCachedLocationIncomplete = countIncomplete(provider.locationSetItems(), "location");
                mCachedAppIncomplete = countIncomplete(provider.appSetItems(), "app");
                mCachedBatteryIncomplete = countIncomplete(provider.batterySetItems(), "battery");
                mCachedTotalIncomplete = mCachedLocationIncomplete
                        + mCachedAppIncomplete + mCachedBatteryIncomplete;
                // The timestamp moves only after all three groups are counted. If anything above
                // throws, it stays unchanged, and the next call retries instead of serving the
                // cache.
                mLastCheckTime = now;
                SetupHelperLogger.getInstance().log("runFullCheck"
                        + " loc=" + mCachedLocationIncomplete
                        + " app=" + mCachedAppIncomplete
                        + " bat=" + mCachedBatteryIncomplete);
            } catch (Exception e) {
                SetupHelperLogger.getInstance().warn("runFullCheck failed: " + e.getMessage());
            }
            // On failure this is the total from the last successful check, or 0 if none has
            // succeeded.
            return mCachedTotalIncomplete;
        }
    }

    /**
     * 前台 30 秒去重入口。
     *
     * <p>在后台线程跑核对；发现未完成且未处于提醒窗口 / 本会话抑制时，在 UI 线程弹窗。</p>
     */
    public void runFullCheckIfNeeded(final Activity activity) {
        long now = System.currentTimeMillis();
        synchronized (mLock) {
            // The debounce stamp is taken before the background work starts. A second call 20 s
            // later returns even if the first check is still running or failed. A call at 31 s
            // goes ahead, though runFullCheck may still answer from its five-minute cache.
            if (now - mLastForegroundCheckTime < FOREGROUND_DEBOUNCE_MS) {
                return;
            }
            mLastForegroundCheckTime = now;
        }
        XApplication.runOnBackground(new Runnable() {
            @Override
            public void run() {
                int incomplete = runFullCheck();
                if (incomplete <= 0) {
                    return;
                }
                // 处于提醒窗口内：跳过阻断
                if (SetupHelperReminderManager.getInstance().isInRemindWindow()) {
                    SetupHelperLogger.getInstance().log("runFullCheckIfNeeded skip: in remind window");
                    return;
                }
                // 本会话已抑制阻断：跳过
                if (SetupHelperReminderManager.getInstance().isBlockSuppressedThisSession()) {
                    SetupHelperLogger.getInstance().log("runFullCheckIfNeeded skip: suppress this session (D7 off)");
                    return;
                }
                // The dialog is built on the UI thread. The activity may be finishing by then,
                // which showBlockingModal checks first.
                XApplication.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        showBlockingModal(activity);
                    }
                });
            }
        });
    }

    /** 是否完善度未达标（从未核对过时先核对一次） */
    public boolean isSetupIncomplete() {
        synchronized (mLock) {
            // Only a never-run or invalidated check is forced here. Otherwise the cached total is
            // returned even when it is older than five minutes.
            if (mLastCheckTime == 0L) {
                runFullCheck();
            }
            return mCachedTotalIncomplete > 0;
        }
    }

    /**
     * 弹出阻断弹窗。若已有可见弹窗，跳过。
     */
    public void showBlockingModal(Activity activity) {
        showBlockingModal(activity, null);
    }

    /**
     * 弹出阻断弹窗（可指定子标题）；customSubtitle 为 null 时使用默认文案。
     */
    public void showBlockingModal(Activity activity, String customSubtitle) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // This check and the write below are not under mLock. In the runFullCheckIfNeeded path
        // both run on the UI thread.
        WeakReference<SetupHelperBlockingDialog> ref = mShowingDialogRef;
        SetupHelperBlockingDialog existing = (ref == null) ? null : ref.get();
        if (existing != null && existing.isShowing()) {
            SetupHelperLogger.getInstance().log("showBlockingModal skip: already showing");
            return;
        }
        synchronized (mLock) {
            // Uses only the cached counts and does not run a check, so a call before any
            // successful check shows nothing.
            if (mCachedTotalIncomplete <= 0) return;
            try {
                SetupHelperBlockingDialog dialog = new SetupHelperBlockingDialog(activity,
                        mCachedLocationIncomplete, mCachedAppIncomplete, mCachedBatteryIncomplete, customSubtitle);
                dialog.show();
                // Recorded only after show() returns. If construction or show throws, the old
                // reference stays and a later call may try again.
                mShowingDialogRef = new WeakReference<>(dialog);
                SetupHelperLogger.getInstance().log("showBlockingModal shown");
            } catch (Exception e) {
                SetupHelperLogger.getInstance().warn("showBlockingModal failed: " + e.getMessage());
            }
        }
    }

    /** Dialog dismiss 时由弹窗自身调用 */
    public void onDialogDismissed() {
        // Dropping the reference lets the next showBlockingModal build a new dialog even before
        // the old one is garbage collected.
        mShowingDialogRef = null;
    }

    /** 缓存的未完成总数 */
    public int getCachedIncompleteCount() {
        synchronized (mLock) {
            return mCachedTotalIncomplete;
        }
    }

    /** 清空缓存，下次核对时重新计算 */
    public void invalidateCache() {
        synchronized (mLock) {
            // The counts are kept, so getCachedIncompleteCount still returns the old total until
            // the next runFullCheck recomputes it.
            mLastCheckTime = 0L;
        }
    }

    /** 单组核对：type 0 的条目按手动确认状态判定（仅 requireManualConfirm 开启时），其余按 checker 判定。 */
    private static int countIncomplete(List<SetAdapter.SetItem> items, String group) {
        if (items == null) return 0;
        // Read once per group, so every item of one group is judged under the same setting.
        boolean requireManual = SetupHelperConfigManager.getInstance().isRequireManualConfirm();
        int count = 0;
        SetupHelperStatusManager statusManager = SetupHelperStatusManager.getInstance();
        for (SetAdapter.SetItem item : items) {
            if (item == null) continue;
            boolean isComplete;
            if (item.type == 0) {
                // When requireManual is off, type-0 items always count as complete. When it is on,
                // they need a manual-done record for this name and group.
                isComplete = !requireManual || statusManager.isManuDone(item.name, group);
            } else {
                // 无 checker 视为已完成；checker 异常视为未完成
                try {
                    // A null checker counts as complete. An exception from checkSetOk counts as
                    // incomplete, so one failing checker does not stop the rest of the group.
                    isComplete = item.checker == null || item.checker.checkSetOk();
                } catch (Exception e) {
                    isComplete = false;
                }
            }
            if (!isComplete) {
                count++;
            }
        }
        return count;
    }
}

/*
 * Guards a Tinker hot patch on crash, then passes every uncaught exception on to the handler that
 * was the default when this one was built. First it counts crashes that come within ten seconds of
 * app start and clears the patch once a patch version reaches the limit. Then it searches the
 * cause chain for an Xposed-related crash and, if it finds one, cleans and disables Tinker. Both
 * steps read the app through XApplicationLike.instance and stop early when that, or its
 * Application, is missing, or when no patch was loaded.
 */
package com.garbenor.core.tinker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.tencent.tinker.lib.tinker.TinkerApplicationHelper;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.loader.app.ApplicationLike;
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals;
import com.garbenor.core.FileLogger;

public class TinkerUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final static String TAG = "Tinker.SampleUncaughtExHandler";

    /**
     * Holds the previous default handler, captured in the constructor. Build this object before
     * installing it as the default, or it would capture itself.
     */
    private final Thread.UncaughtExceptionHandler ueh;
    /**
     * Crashes earlier than this many milliseconds after application start count as fast crashes.
     */
    private static final long QUICK_CRASH_ELAPSE = 10 * 1000;
    public static final int MAX_CRASH_COUNT = 3;

    public TinkerUncaughtExceptionHandler() {
        this.ueh = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The finally block hands the exception to the previous handler even if either protection
        // step throws.
        try {
            tinkerFastCrashProtect();
            tinkerPreVerifiedCrashHandler(ex);
        } finally {
            //调用默认的ExceptionHandler
            ueh.uncaughtException(thread, ex);
        }
    }

    private void tinkerPreVerifiedCrashHandler(Throwable throwable) {
        boolean isXposed = false;
        // Walks the cause chain. Once any throwable in it has an XposedBridge frame, that
        // throwable and every later cause are tested for the pre-verified IllegalAccessError. A
        // match kills the other processes, clears the patch and turns Tinker off in shared
        // preferences.
        while (throwable != null) {
            if (!isXposed) {
                isXposed = isXposedExists(throwable);
            }

            if (isXposed) {
                ApplicationLike applicationLike = XApplicationLike.instance;
                if (applicationLike != null
                        && applicationLike.getApplication() != null) {
                    if (!TinkerApplicationHelper.isTinkerLoadSuccess(applicationLike)) {
                        break;
                    }
                    if (throwable instanceof IllegalAccessError &&
                            throwable.getMessage().contains(DALVIK_XPOSED_CRASH)) {
                        FileLogger.getInstance("tinker").log("onXposedCrash clear tinker");
                        TinkerLog.e(TAG, "have xposed: just clean tinker");
                        //kill all other process to ensure that all process's code is the same.
                        ShareTinkerInternals.killAllOtherProcess(applicationLike.getApplication());
                        TinkerApplicationHelper.cleanPatch(applicationLike);
                        ShareTinkerInternals.setTinkerDisableWithSharedPreferences(applicationLike.getApplication());
                        break;
                    }
                } else {
                    break;
                }
            }
            throwable = throwable.getCause();
        }
    }

    private boolean tinkerFastCrashProtect() {
        ApplicationLike applicationLike = XApplicationLike.instance;
        if (applicationLike != null
                && applicationLike.getApplication() != null) {
            if (!TinkerApplicationHelper.isTinkerLoadSuccess(applicationLike)) {
                return false;
            }
            FileLogger.getInstance("tinkerCrash").log(new FileLogger.Record("checkElapsedTime").setUrgent());
            // Example: a crash 4 seconds after start, for a patch version whose stored count is 2,
            // gives 3. That reaches MAX_CRASH_COUNT and clears the patch. With a stored 0, the
            // count becomes 1 and is written back instead.
            long elapsedTime = SystemClock.elapsedRealtime() - applicationLike.getApplicationStartElapsedTime();
            //this process may not install tinker, so we use TinkerApplicationHelper api
            if (elapsedTime < QUICK_CRASH_ELAPSE) {
                String currentVersion = TinkerApplicationHelper.getCurrentVersion(applicationLike);
                if (ShareTinkerInternals.isNullOrNil(currentVersion)) {
                    return false;
                }
                // Counts are kept per patch version, so a new patch starts again from zero.
                SharedPreferences sp = applicationLike.getApplication().getSharedPreferences("tinker_share_config", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                int fastCrashCount = sp.getInt(currentVersion, 0) + 1;
                if (fastCrashCount >= MAX_CRASH_COUNT) {
                    FileLogger.getInstance("tinker").log("onFastCrashProtected clear patch");
                    TinkerApplicationHelper.cleanPatch(applicationLike);
                    TinkerLog.e(TAG, "tinker has fast crash more than %d, we just clean patch!", fastCrashCount);
                    return true;
                } else {
                    // commit writes synchronously, so the count is on disk before the default
                    // handler ends the process.
                    sp.edit().putInt(currentVersion, fastCrashCount).commit();
                    TinkerLog.e(TAG, "tinker has fast crash %d times", fastCrashCount);
                }
            }
        }
        return false;
    }

    private static final String DALVIK_XPOSED_CRASH = "Class ref in pre-verified class resolved to unexpected implementation";

    /**
     * True when any stack frame's class name contains the XposedBridge class name. Only this
     * throwable's own trace is scanned, not its causes.
     */
    public static boolean isXposedExists(Throwable thr) {
        StackTraceElement[] stackTraces = thr.getStackTrace();
        for (StackTraceElement stackTrace : stackTraces) {
            String clazzName = stackTrace.getClassName();
            if (clazzName != null && clazzName.contains("de.robv.android.xposed.XposedBridge")) {
                return true;
            }
        }
        return false;
    }
}

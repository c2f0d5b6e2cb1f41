/*
 * Starts the Tencent X5 (TBS) web kernel and retries it after failures, reporting progress through
 * AndroidEventManager events. init clears the retry counters and calls load. load applies TBS
 * settings, registers a download/install listener and an init callback, then starts
 * initX5Environment. A failed view init and download code 110 both call reload, which resets the
 * SDK and repeats load; the two paths share one budget of MAX_TRY_TIME retries kept in static
 * fields. Once that budget is spent, EVENT_JUMP_X5_TEST_PAGE fires. View-init results are applied
 * on the main thread, so the flags read by IsInited and isIsIniting change there.
 */
package com.garbenor.jsbridge;

import android.app.Application;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;

import java.util.HashMap;

public final class X5WebUtils {
    /**
     * Fired with no argument once the kernel view init reports success.
     */
    public static final String EVENT_X5_VIEW_INIT_SUCCESS = "x5_view_init_success";


    /**
     * Fired from onInstallFinish with the install code as argument, whatever that code is.
     */
    public static final String EVENT_X5_INSTALL_COMPLETE = "x5_install_complete";
    /**
     * Fired when a download finishes with any code other than 110 while no install has yet
     * reported 200.
     */
    public static final String EVENT_X5_DOWNLOAD_COMPLETE = "x5_download_complete";
    /**
     * Fired with the progress value on every download progress callback.
     */
    public static final String EVENT_X5_DOWNLOAD_PROGRESS = "x5_download_progress";
    //x5初始化失败
    public static final String EVENT_JUMP_X5_TEST_PAGE = "x5_jump_x5_test_page";

    private static final String TAG = "TBS_INIT";
    /**
     * Shared limit for both retry paths: with time at 29 a failure reloads once more and sets time
     * to 30, and the next failure fires the test-page event.
     */
    private static final int MAX_TRY_TIME = 30;
    private static int time = 0;//重试的次数
    /**
     * Set only by an install code of 200 and cleared only by reset; while it is true,
     * download-finish callbacks are ignored.
     */
    private static boolean isInstalled = false;//tbs是否已完成安装
    private static boolean isIniting = false;//是否已经触发初始化
    private static boolean sIsInited = false;//X5WebView是否初始化完成


    static {
        // Turns on logcat echo for the "web" logger before any method of this class logs to it.
        FileLogger.getInstance("web").setLogcat(true);
    }

    private X5WebUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * 初始化X5内核
     *
     * @param application
     */
    public static void init(Application application) {

        if (application != null) {
        } else {
            // A null application is rejected before any counter or SDK state is touched.
            throw new UnsupportedOperationException("context not be a null");
        }

        // Clearing the counters first gives each init call a fresh retry budget; isIniting and
        // sIsInited keep their old values.
        reset();
        load(application);
        FileLogger.getInstance("web").log("x5 initX5Environment");

    }

    private static void load(final Application context) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);

        map.put("use_dexloader_service", true);

        map.put("use_private_classloader", true);
        // Settings and the no-wifi download flag are applied on every load, including reloads,
        // before the listener and the init call.
        QbSdk.initTbsSettings(map);
        QbSdk.setDownloadWithoutWifi(true);

        //x5内核初始化接口
        com.tencent.smtt.sdk.QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean success) {
                //x5内核初始化完成的回调，为true表示x5内核加载成功，失败时重新加载
                XApplication.getMainThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ToastManager.getInstance().show("" + (success ? "成功" : "失败"));
                        // Cleared before a possible reload so that load can set it true again;
                        // after a final failure it stays false.
                        isIniting = false;
                        sIsInited = success;
                        FileLogger.getInstance("web").log("x5 onViewInitFinished is " + success);
                        if (!success) {
                            // Shares the retry budget with the 110 path.
                            if (time < MAX_TRY_TIME) {
                                time++;
                                // Resets the SDK and runs load again, which registers a new
                                // listener and callback and sets isIniting back to true.
                                reload(context);
                            } else {
                                AndroidEventManager.getInstance().runEvent(EVENT_JUMP_X5_TEST_PAGE);
                            }
                        } else {
                            AndroidEventManager.getInstance().runEvent(EVENT_X5_VIEW_INIT_SUCCESS);
                        }
                    }
                });

            }

            @Override
            public void onCoreInitFinished() {
                //x5内核初始化流程的回调，表示x5内核加载结束(不管成功与否)。
                FileLogger.getInstance("web").log("x5 onCoreInitFinished");
            }
        };
        //x5内核下载进度回调
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int code) {
                // Once an install has reported 200, download results no longer start retries or
                // fire events.
                if (isInstalled) {
                    Log.e(TAG, "onDownloadFinish: 安装已完成 直接跳过重试判断");
                    FileLogger.getInstance("web").log("onDownloadFinish: 安装已完成 直接跳过重试判断  " + code);
                    return;
                }
                Log.e(TAG, "onDownloadFinish -->下载X5内核完成：" + code);
                FileLogger.getInstance("web").log("onDownloadFinish -->下载X5内核完成：" + code);

                // Only code 110 is retried; every other code is treated as a finished download.
                if (code == 110) {
                    /*
                     * 重试，最多 MAX_TRY_TIME 次，超过后跳转到X5测试页
                     */
                    if (time < MAX_TRY_TIME) {
                        time++;
                        reload(context);
                    } else {
                        // isIniting is cleared here as well as in onViewInitFinished, so giving up
                        // on downloads leaves it false.
                        isIniting = false;
                        AndroidEventManager.getInstance().runEvent(EVENT_JUMP_X5_TEST_PAGE);
                    }
                } else {
                    // Spends the whole budget, so any later view-init failure fires
                    // EVENT_JUMP_X5_TEST_PAGE at once instead of reloading.
                    time = MAX_TRY_TIME;
                    AndroidEventManager.getInstance().runEvent(EVENT_X5_DOWNLOAD_COMPLETE);
                }
            }

            @Override
            public void onInstallFinish(int code) {
                Log.e(TAG, "onInstallFinish -->安装X5内核进度：" + code);
                FileLogger.getInstance("web").log("onInstallFinish -->安装X5内核进度：" + code);
                AndroidEventManager.getInstance().runEvent(EVENT_X5_INSTALL_COMPLETE, code);
                // Each install report starts initX5Environment again with the same callback, so
                // onViewInitFinished can run again after the first attempt.
                QbSdk.initX5Environment(context, cb);
                // Latches: a 200 sets it, and later codes other than 200 cannot clear it; only
                // reset does.
                if (!isInstalled) {
                    isInstalled = code == 200;
                }
            }

            @Override
            public void onDownloadProgress(int progress) {
                Log.e(TAG, "onDownloadProgress -->下载X5内核进度：" + progress);
                FileLogger.getInstance("web").log("onDownloadProgress -->下载X5内核进度：" + progress);
                AndroidEventManager.getInstance().runEvent(EVENT_X5_DOWNLOAD_PROGRESS, progress);
            }
        });
        // Set before starting, so isIsIniting reports true for the whole attempt until
        // onViewInitFinished runs or download retries give up.
        isIniting = true;
        QbSdk.initX5Environment(context, cb);
    }

    /**
     * 重置X5内核后立即重新加载
     *
     * @param context
     */
    public static void reload(Application context) {
        Log.e(TAG, "reload: ");
        FileLogger.getInstance("web").log("x5 reload");
        // SDK state is reset before load registers the settings, listener and callback again.
        QbSdk.reset(context);
        load(context);
    }

    /**
     * Clears only the counters; isIniting and sIsInited keep their values.
     */
    public static void reset() {
        time = 0;
        isInstalled = false;
    }

    /**
     * Holds the last onViewInitFinished result as applied on the main thread; false until one
     * attempt succeeds.
     */
    public static boolean IsInited() {
        return sIsInited;
    }

    public static boolean isIsIniting() {
        return isIniting;
    }
}

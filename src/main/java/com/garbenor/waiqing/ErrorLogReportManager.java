/*
 * Collects error events from FileLogger and batches them in a 30-second window on the main thread.
 * A background thread then zips the log files FileLogger names for the current time and uploads
 * them with device and account fields. onError keeps the latest message per logger and schedules
 * one delayed runnable per window. The runnable snapshots and clears the pending map, writes a
 * per-logger cooldown to shared preferences, and hands off to doUpload. Every failing path of
 * doUpload removes those cooldown entries so a later error can retry, and only successful uploads
 * count toward the per-launch cap.
 */
package com.garbenor.waiqing;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garbenor.bughelper.UploadDumpFileManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 业务日志错误自动上报
 * 监听 FileLogger 的错误事件，对关键 logger 做批量（30秒窗口）打包上传
 * 通过 UploadDumpFileManager.uploadTypedFile 上传
 * 含 project_id 防护 + 1 小时冷却 + XApplication.runOnBackground 线程切换 + 无网络跳过 + 每次启动上传次数上限
 */
public class ErrorLogReportManager implements AppBaseListener, FileLogger.OnErrorListener{
    /**
     * Built eagerly when the class loads, so the constructor registers this instance with
     * FileLogger as soon as the class is first used.
     */
    private static ErrorLogReportManager sInstance = new ErrorLogReportManager();
    
    /** 业务 info / 操作 activity / 接口日志 http 这三个固定文件，每次固定带入打包 */
    private static final String[] FIXED_LOGGERS = {"info", "activity", "http"};
    
    /**
     * 30 * 1000 = 30000 ms, counted from the first queued error; later errors in the same window
     * do not extend it.
     */
    private static final long BATCH_WINDOW_MS = 30 * 1000; // 30秒批量窗口
    /**
     * 3600 * 1000 = 3,600,000 ms, compared with a wall-clock timestamp stored in preferences, so
     * the cooldown survives a process restart.
     */
    private static final long COOLDOWN_MS = 3600 * 1000; // 1小时冷却（每 logger 独立）
    private static final int MAX_UPLOAD_PER_LAUNCH = 20; // 每次启动最多上传 20 次

    /**
     * Bound to the main looper, so the batch runnable always runs on the main thread whatever
     * thread calls onError.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own monitor, because both onError and the batch runnable read and write it.
     */
    private final HashMap<String, String> mPendingLoggers = new HashMap<>();// <logger名, 最近一条错误摘要>
    /**
     * Incremented only after a successful upload, so skipped or failed batches do not use up the
     * cap.
     */
    private int mUploadCount; // 启动后内存计数（进程级别自动重置）
    /**
     * Stored in seconds, e.g. 12345678 ms becomes 12345, and sent as error_time.
     */
    private long mFirstErrorTime; // 窗口内首个错误时间戳（秒）
    /**
     * Guarded by this; it stays true from scheduling until the runnable fires, so at most one
     * postDelayed is pending.
     */
    private boolean mWindowActive;
    /**
     * Its name "error_report" is the one onError filters out.
     */
    private final FileLogger mLog = FileLogger.getInstance("error_report");
    
    public static ErrorLogReportManager getInstance() {
        return sInstance;
    }
    
    private ErrorLogReportManager() {
        FileLogger.setOnErrorListener(this);
    }
    
    // ========== FileLogger.OnErrorListener implementation ==========
    
    @Override
    public void onError(String loggerName, String msg) {
        if ("error_report".equals(loggerName)) {
            return; // 防递归：自身 logger 的错误不再上报
        }
        if (mUploadCount >= MAX_UPLOAD_PER_LAUNCH) {
            return; // 本次启动已达上限
        }
        // The cooldown is written only when the window fires, so a logger already queued in the
        // current window passes this check and just overwrites its entry.
        if (isCooldownActive(loggerName)) {
            return; // 该 logger 仍在冷却中
        }
        // put replaces the value, e.g. two errors from one logger leave only the second message.
        synchronized (mPendingLoggers) {
            // logger 名为 key，同一 logger 在一个窗口内多次出错只保留最后一条
            mPendingLoggers.put(loggerName, msg);
        }
        
        // Only the first error after an idle period opens a window and schedules the upload; later
        // ones only add to the map.
        synchronized (this) {
            if (!mWindowActive) {
                mWindowActive = true;
                mFirstErrorTime = System.currentTimeMillis() / 1000;
                mLog.log("批量窗口启动，首个触发 logger=" + loggerName);
                mHandler.postDelayed(mUploadRunnable, BATCH_WINDOW_MS);
            }
        }
    }
    
    // ========== Batch window handler ==========
    
    private final Runnable mUploadRunnable = new Runnable() {
        @Override
        public void run() {
            // 主线程：快照 pending，重置 window 状态
            final Map<String, String> loggers;
            // Copying and clearing under one lock means an error arriving concurrently lands
            // either in this snapshot or in a fresh batch, never nowhere.
            synchronized (mPendingLoggers) {
                loggers = new HashMap<>(mPendingLoggers);
                mPendingLoggers.clear();
            }
            final long errorTime;
            // The flag is cleared before uploading, so errors during the upload can open the next
            // window.
            synchronized (ErrorLogReportManager.this) {
                mWindowActive = false;
                errorTime = mFirstErrorTime;
            }
            
            // With an empty snapshot there is nothing to cool down or upload.
            if (loggers.isEmpty()) {
                return;
            }
            
            // 立即设置冷却，防止窗口期间重复入列
            setCooldown(loggers.keySet());
            
            mLog.log("窗口到期，收集 loggers=" + loggers.keySet());
            
            // 切到后台线程：zip + 网络上传
            XApplication.runOnBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        doUpload(loggers, errorTime);
                    } catch (Exception e) {
                        mLog.log("doUpload 异常: " + e.getMessage());
                        rollbackCooldown(loggers.keySet()); // 异常时让下次重试
                    }
                }
            });
        }
    };
    
    // ========== Background: zip + upload ==========
    
    /**
     * 后台线程执行：检查网络、检查 project_id、打包、上传、清理
     */
    private void doUpload(Map<String, String> loggers, long errorTime) {
        // A key-set view of the snapshot, used both to choose files and for every rollback.
        Set<String> loggerNames = loggers.keySet();
        
        // 无网络：跳过上传，回滚冷却，下次出错可重试
        if (!SystemUtils.isNetworkAvailable(XApplication.getApplication())) {
            mLog.log("无网络，跳过上传，回滚冷却");
            rollbackCooldown(loggerNames);
            return;
        }
        
        // project_id 未设置：跳过上传
        UploadDumpFileManager upload = UploadDumpFileManager.getInstance();
        if (TextUtils.isEmpty(upload.getProjectId())) {
            mLog.log("project_id 为空，跳过上传，回滚冷却");
            rollbackCooldown(loggerNames);
            return;
        }
        
        // 扫描要打包的文件：3 个固定 + 触发时机的 N 个
        HashMap<String, File> zipFiles = new HashMap<>();
        // One time value is passed for every logger, so all files are resolved by FileLogger for
        // the same moment.
        long currentTime = XApplication.getFixSystemTime();
        for (String fixed : FIXED_LOGGERS) {
            addLogFileIfExists(zipFiles, fixed, currentTime);
        }
        // Keyed by file name, so a triggering logger that is also fixed, e.g. "http", is packed
        // once.
        for (String logger : loggerNames) {
            addLogFileIfExists(zipFiles, logger, currentTime);
        }
        
        if (zipFiles.isEmpty()) {
            mLog.log("无可打包文件，跳过上传");
            rollbackCooldown(loggerNames);
            return;
        }
        
        // 打包到 externalCache 临时目录
        String cachePath = SystemUtils.getExternalCachePath(XApplication.getApplication())
                + File.separator + "error_log_android_" + System.currentTimeMillis() + ".zip";
        
        mLog.log("打包文件数=" + zipFiles.size() + " zip=" + cachePath);
        
        if (!zipFiles(zipFiles, cachePath)) {
            mLog.log("zip 打包失败");
            rollbackCooldown(loggerNames);
            return;
        }
        
        // 构建 form-data 参数
        String comName = SharedPreferenceDefine.getStringValue("com_name", "");
        // com_id is read from WQSharedPreferenceDefine, while the other account fields come from
        // SharedPreferenceDefine.
        String comId = WQSharedPreferenceDefine.getStringValue("com_id", "");
        String httpUser = SharedPreferenceDefine.getStringValue("httpuser", "");
        String uid = SharedPreferenceDefine.getStringValue("user", "");
        String appVersion = SystemUtils.getVersionName(XApplication.getApplication());
        if (appVersion == null) {
            appVersion = "";
        }
        
        // error_loggers CSV
        StringBuilder loggersBuilder = new StringBuilder();
        // Joined in HashMap iteration order, not in the order the errors occurred.
        for (String name : loggerNames) {
            if (loggersBuilder.length() > 0) {
                loggersBuilder.append(",");
            }
            loggersBuilder.append(name);
        }
        
        // error_summary：每个 logger + 错误内容，整体超过 100 字符时截断
        StringBuilder summaryBuilder = new StringBuilder();
        // E.g. {"sync": "timeout", "db": ""} yields "sync: timeout; db", since a null or empty
        // message leaves only the name.
        for (Map.Entry<String, String> entry : loggers.entrySet()) {
            if (summaryBuilder.length() > 0) {
                summaryBuilder.append("; ");
            }
            summaryBuilder.append(entry.getKey());
            String msg = entry.getValue();
            if (msg != null && !msg.isEmpty()) {
                summaryBuilder.append(": ").append(msg);
            }
        }
        // The first 100 chars plus "...", so the field is at most 103 chars long.
        String errorSummary = summaryBuilder.length() > 100
                ? summaryBuilder.substring(0, 100) + "..."
                : summaryBuilder.toString();
        HttpMapValueBuilder param = new HttpMapValueBuilder()
                .put("com_name", comName)
                .put("com_id", comId)
                .put("httpuser", httpUser)
                .put("uid", uid)
                .put("device_info", "android/" + Build.BRAND + " " + Build.MODEL)
                .put("os_version", Build.VERSION.RELEASE)
                .put("app_version", appVersion)
                .put("error_loggers", loggersBuilder.toString())
                .put("error_summary", errorSummary)
                .put("error_time", String.valueOf(errorTime));
        
        String type = "error";
        // The call returns its result synchronously on this background thread, and the cooldown
        // rollback depends on it.
        boolean success = UploadDumpFileManager.getInstance().uploadTypedFile(type, cachePath, param.build());
        mLog.log("上传结果 success=" + success);
        if (success) {
            mUploadCount++;
        } else {
            rollbackCooldown(loggerNames);
        }

        // 无论成功与否都清理临时 zip
        FileHelper.deleteFile(cachePath);
    }
    
    /**
     * Missing or zero-length files are skipped; the file name becomes the zip entry name.
     */
    private void addLogFileIfExists(HashMap<String, File> map, String loggerName, long time) {
        String path = FileLogger.getFilePath(loggerName, time);
        File file = new File(path);
        if (file.exists() && file.length() > 0) {
            map.put(file.getName(), file);
        }
    }
    
    /**
     * 压缩一组文件到指定路径
     */
    private boolean zipFiles(HashMap<String, File> zipFiles, String zipFilePath) {
        // If FileHelper cannot prepare the target location, false is returned and doUpload rolls
        // back the cooldown.
        if (!FileHelper.checkOrCreateDirectory(zipFilePath)) {
            return false;
        }
        
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
            // A 4 KB buffer reused across all entries.
            byte[] buffer = new byte[4096];
            int bytesRead;
            
            // An exception on any single file aborts the whole archive and returns false.
            for (Map.Entry<String, File> entry : zipFiles.entrySet()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(entry.getValue());
                    zos.putNextEntry(new ZipEntry(entry.getKey()));
                    // read returns -1 at end of stream, which ends the loop.
                    while ((bytesRead = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, bytesRead);
                    }
                    zos.closeEntry();
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                }
            }
            
            zos.flush();
            return true;
        } catch (Exception e) {
            mLog.log("zip 异常: " + e.getMessage());
            return false;
        } finally {
            // close writes the zip's trailing directory, so the archive is complete only after
            // this finally runs.
            if (zos != null) {
                try {
                    zos.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }
    
    // ========== Cooldown management ==========
    
    private boolean isCooldownActive(String loggerName) {
        // The preference stores the cooldown start in epoch millis, as a string.
        String lastTime = SharedPreferenceDefine.getStringValue("error_cooldown_" + loggerName, "");
        if (TextUtils.isEmpty(lastTime)) {
            return false;
        }
        try {
            long lastMillis = Long.parseLong(lastTime);
            // E.g. set at 1,000,000 and checked at 2,800,000 gives elapsed 1,800,000 < 3,600,000,
            // so still cooling; checked at 4,700,000 gives 3,700,000, so expired.
            long elapsed = System.currentTimeMillis() - lastMillis;
            return elapsed < COOLDOWN_MS;
        } catch (NumberFormatException e) {
            // An unparsable stored value counts as no cooldown.
            return false;
        }
    }
    
    private void setCooldown(Set<String> loggerNames) {
        // One timestamp is shared by every logger in the batch.
        String now = String.valueOf(System.currentTimeMillis());
        for (String name : loggerNames) {
            SharedPreferenceDefine.setStringValue("error_cooldown_" + name, now);
        }
    }
    
    /**
     * 上传失败/网络异常时，回滚冷却，允许下次再次触发该 logger 的上报
     */
    private void rollbackCooldown(Set<String> loggerNames) {
        // The key is removed rather than reset, so isCooldownActive sees an empty value and
        // returns false.
        for (String name : loggerNames) {
            SharedPreferenceDefine.remove("error_cooldown_" + name);
        }
    }
}

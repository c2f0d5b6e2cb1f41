/*
 * Collects a snapshot of the foreground Activity into one JSON object: metadata, screen identity,
 * intent extras, clickable or focusable views, login data, matching log lines, and memory and
 * network state. It writes the object indented to a timestamped file and puts a compact copy on
 * the clipboard. All state is static, and the sExportEnabled flag gates both init and
 * exportCurrentScreen, so setExportEnabled(true) must run before init for the application context
 * to be stored. exportCurrentScreen hands the Activity to buildExportData, whose builders each
 * return one top-level section, and then to saveAndCopyToClipboard. An externally set
 * LoginInfoProvider supplies the login section; without one, a placeholder with empty fields is
 * written.
 */
package com.garbenor.library.debug;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导航信息导出工具
 * 
 * 导出完整的导航上下文信息到 JSON 格式
 */
public class NavigationExporter {
    
    private static final String TAG = "NavigationExporter";
    /**
     * Written as _meta.export_version; it is independent of app_version, which is read from the
     * package manager on each export.
     */
    private static final String EXPORT_VERSION = "2.1.0";
    
    // 是否启用导出功能
    private static boolean sExportEnabled = false;

    
    // Context
    private static Context sContext;
    
    // 登录信息提供者（由外部设置）
    private static LoginInfoProvider sLoginInfoProvider;
    
    /**
     * 登录信息提供者接口
     * 由外部实现，用于获取登录信息
     */
    public interface LoginInfoProvider {
        /**
         * 获取登录信息
         * @return JSONObject 包含登录信息的 JSON 对象，如果不存在则返回 null
         */
        JSONObject getLoginInfo(Activity activity) throws JSONException;
    }
    
    /**
     * 检查导出功能是否已开启（不初始化）
     */
    public static boolean isExportEnabled() {
        return sExportEnabled;
    }
    
    /**
     * 设置导出功能是否启用
     */
    public static void setExportEnabled(boolean enabled) {
        // Only flips the flag and never calls init, so enabling export after init was skipped
        // leaves sContext null until init is called again.
        sExportEnabled = enabled;
    }
    
    /**
     * 初始化（导出功能启用时保存 Application Context）
     */
    public static void init(Context context) {
        // When export is off, no context is kept, and getPackageName later falls back to its fixed
        // string when filtering log lines.
        if (!sExportEnabled) {
            return;
        }
        // The application context is stored instead of the passed one, so the static field never
        // holds an Activity; a null context throws here.
        sContext = context.getApplicationContext();
    }
    
    /**
     * 设置登录信息提供者
     */
    public static void setLoginInfoProvider(LoginInfoProvider provider) {
        sLoginInfoProvider = provider;
    }

    /**
     * 导出当前屏幕的导航信息
     * 
     * @param activity 当前 Activity
     */
    public static void exportCurrentScreen(Activity activity) {
        // Returns quietly when disabled, so callers can invoke this without checking the flag
        // first.
        if (!sExportEnabled) {
            return;
        }
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            return;
        }
        
        // saveAndCopyToClipboard catches its own errors, so this handler covers failures while
        // building the JSON; such failures are only logged and show no toast.
        try {
            JSONObject exportData = buildExportData(activity);
            
            // 保存到文件并复制到剪贴板
            saveAndCopyToClipboard(activity, exportData);
            
            Log.i(TAG, "✓ 界面导出成功");
            
        } catch (Exception e) {
            Log.e(TAG, "导出失败: " + e.getMessage(), e);
        }
    }
    
    // ==================== 数据构建方法 ====================
    
    private static JSONObject buildExportData(Activity activity) throws JSONException {
        JSONObject data = new JSONObject();
        
        data.put("_meta", buildMeta(activity));
        data.put("current_screen", buildCurrentScreen(activity));
        data.put("navigation_context", buildNavigationContext(activity));
        data.put("ui_state", buildUIState(activity));
        data.put("login_info", buildLoginInfo(activity));
        data.put("system_info", buildSystemInfo(activity));
        // bug_context is always written as an empty object.
        data.put("bug_context", new JSONObject());
        
        return data;
    }
    
    private static JSONObject buildMeta(Activity activity) throws JSONException {
        JSONObject meta = new JSONObject();
        // UTC time with milliseconds from getCurrentTimestamp, taken once per export.
        meta.put("export_time", getCurrentTimestamp());
        meta.put("export_version", EXPORT_VERSION);
        meta.put("app_version", getAppVersion(activity));
        meta.put("package_name", activity.getPackageName());
        
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("model", android.os.Build.MODEL);
        // This is the integer API level, not the release name.
        deviceInfo.put("os_version", android.os.Build.VERSION.SDK_INT);
        deviceInfo.put("screen_resolution", getScreenResolution(activity));
        meta.put("device_info", deviceInfo);
        
        return meta;
    }
    
    private static JSONObject buildCurrentScreen(Activity activity) throws JSONException {
        JSONObject screen = new JSONObject();
        String simpleName = activity.getClass().getSimpleName();
        String fullClass = activity.getClass().getName();
        screen.put("activity", simpleName);
        screen.put("full_class", fullClass);
        screen.put("title", getActivityTitle(activity));
        
        // 检查是否为 Dialog
        screen.put("is_dialog", false);
        screen.put("dialog_info", buildDialogInfo(activity));
        
        // 检查是否为 Tab 子界面
        screen.put("tab_info", buildTabInfo(activity));
        
        return screen;
    }
    
    private static JSONObject buildDialogInfo(Activity activity) throws JSONException {
        JSONObject dialogInfo = new JSONObject();
        // Both flags start false, and is_dialog_fullscreen is never changed afterwards.
        dialogInfo.put("has_dialog", false);
        dialogInfo.put("is_dialog_fullscreen", false);
        
        try {
            // 获取根 View
            android.view.View rootView = activity.getWindow().getDecorView();
            // Sets has_dialog only when the decor view is visible and its parent, cast to
            // ViewGroup, has more than one child; any exception, including from that cast, is
            // logged at debug level and leaves has_dialog false.
            if (rootView != null && rootView.getVisibility() == android.view.View.VISIBLE) {
                // 简化检测：根 View 的父容器有多个子 View 时视为可能有 Dialog
                android.view.ViewGroup parentGroup = (android.view.ViewGroup) rootView.getParent();
                if (parentGroup != null && parentGroup.getChildCount() > 1) {
                    // 可能有 Dialog 在显示
                    dialogInfo.put("has_dialog", true);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "无法检测 Dialog: " + e.getMessage());
        }
        
        return dialogInfo;
    }
    
    private static JSONObject buildTabInfo(Activity activity) throws JSONException {
        JSONObject tabInfo = new JSONObject();
        tabInfo.put("is_tab_child", false);
        
        try {
            // 方法1：检查 Activity 是否在 ActivityGroup 中
            Activity parent = activity.getParent();
            if (parent != null) {
                tabInfo.put("is_tab_child", true);
                tabInfo.put("tab_type", "activity_group");
                tabInfo.put("tab_host_activity", parent.getClass().getName());
                
                // 尝试获取当前 Tab 标签
                android.content.Intent intent = activity.getIntent();
                if (intent != null && intent.hasExtra("tab")) {
                    tabInfo.put("tab_label", intent.getStringExtra("tab"));
                }
                return tabInfo;
            }
            
            // 方法2：检查 Activity 的 View 层级是否包含 TabHost
            android.view.View decorView = activity.findViewById(android.R.id.tabhost);
            if (decorView instanceof android.widget.TabHost) {
                android.widget.TabHost tabHost = (android.widget.TabHost) decorView;
                tabInfo.put("is_tab_child", true);
                tabInfo.put("tab_type", "tab_host");
                tabInfo.put("current_tab_index", tabHost.getCurrentTab());
                
                // 获取 Tab 标签列表
                android.widget.TabWidget tabWidget = tabHost.getTabWidget();
                JSONArray tabTitles = new JSONArray();
                // One entry is added per non-null tab view and "" when it has no TextView title,
                // so with three tabs where the middle view is null, tab_titles holds two entries.
                for (int i = 0; i < tabWidget.getTabCount(); i++) {
                    android.view.View tab = tabWidget.getChildAt(i);
                    if (tab != null) {
                        android.view.View title = tab.findViewById(android.R.id.title);
                        tabTitles.put(title instanceof android.widget.TextView
                                ? String.valueOf(((android.widget.TextView) title).getText()) : "");
                    }
                }
                tabInfo.put("tab_titles", tabTitles);
            }
        } catch (Exception e) {
            Log.d(TAG, "无法检测 Tab: " + e.getMessage());
        }
        
        return tabInfo;
    }
    
    private static JSONObject buildNavigationContext(Activity activity) throws JSONException {
        JSONObject context = new JSONObject();
        
        // Intent extras
        JSONObject extras = new JSONObject();
        JSONObject extrasTypes = new JSONObject();
        // An embedded child reads its parent's launch intent instead of its own, so extras
        // describe how the host was started.
        Activity intentSource = (activity.getParent() != null) ? activity.getParent() : activity;
        android.content.Intent intent = intentSource.getIntent();
        if (intent != null && intent.getExtras() != null) {
            // Only String and boxed primitive values are kept; any other type, including null, is
            // dropped from both objects, so intent_extras and intent_extras_types always have the
            // same keys.
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                if (value instanceof String) {
                    extras.put(key, value);
                    extrasTypes.put(key, "string");
                } else if (value instanceof Integer) {
                    extras.put(key, value);
                    extrasTypes.put(key, "int");
                } else if (value instanceof Long) {
                    extras.put(key, value);
                    extrasTypes.put(key, "long");
                } else if (value instanceof Boolean) {
                    extras.put(key, value);
                    extrasTypes.put(key, "boolean");
                } else if (value instanceof Float) {
                    extras.put(key, value);
                    extrasTypes.put(key, "float");
                } else if (value instanceof Double) {
                    extras.put(key, value);
                    extrasTypes.put(key, "double");
                }
            }
        }
        context.put("intent_extras", extras);
        context.put("intent_extras_types", extrasTypes);
        
        // 导航路径（简化处理：固定起点加当前界面）
        JSONArray navigationPath = new JSONArray();
        // The path always has exactly two entries: this fixed name and the current class's simple
        // name. No real back stack is tracked.
        navigationPath.put("MainActivity");
        navigationPath.put(activity.getClass().getSimpleName());
        context.put("navigation_path", navigationPath);
        
        return context;
    }
    
    private static JSONObject buildUIState(Activity activity) throws JSONException {
        JSONObject uiState = new JSONObject();
        
        // 收集交互元素
        JSONArray elements = new JSONArray();
        try {
            View decorView = activity.getWindow().getDecorView();
            // The walk starts at the decor view, so framework views count too; if it throws
            // partway, elements keeps whatever was added before the failure.
            collectInteractiveElements(decorView, elements);
        } catch (Exception e) {
            Log.w(TAG, "收集交互元素失败: " + e.getMessage());
        }
        uiState.put("interactive_elements", elements);
        
        JSONObject dataState = new JSONObject();
        // Epoch milliseconds read separately from _meta.export_time, so the two times can differ
        // slightly.
        dataState.put("timestamp", System.currentTimeMillis());
        uiState.put("data_state", dataState);
        
        return uiState;
    }
    
    private static void collectInteractiveElements(View view, JSONArray elements) throws JSONException {
        if (view == null) {
            return;
        }
        
        // A view is recorded when it is clickable or focusable, but its children are visited
        // either way, so a clickable container and its clickable children all appear, in
        // depth-first pre-order.
        if (view.isClickable() || view.isFocusable()) {
            JSONObject element = new JSONObject();
            element.put("id", getViewId(view));
            element.put("type", view.getClass().getSimpleName());
            element.put("clickable", view.isClickable());
            element.put("enabled", view.isEnabled());
            
            JSONObject location = new JSONObject();
            int[] loc = new int[2];
            // Position is in screen coordinates, and width and height come from the last layout,
            // so both are 0 for a view that has not been laid out yet.
            view.getLocationOnScreen(loc);
            location.put("x", loc[0]);
            location.put("y", loc[1]);
            location.put("width", view.getWidth());
            location.put("height", view.getHeight());
            element.put("location", location);
            
            elements.put(element);
        }
        
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectInteractiveElements(group.getChildAt(i), elements);
            }
        }
    }
    
    private static JSONObject buildLoginInfo(Activity activity) throws JSONException {
        // 如果提供了登录信息提供者，从外部获取
        if (sLoginInfoProvider != null) {
            try {
                JSONObject loginInfo = sLoginInfoProvider.getLoginInfo(activity);
                if (loginInfo != null) {
                    return loginInfo;
                }
            } catch (Exception e) {
                Log.w(TAG, "从登录信息提供者获取数据失败: " + e.getMessage());
            }
        }
        
        // 如果没有提供者或未登录，返回默认值
        JSONObject loginInfo = new JSONObject();
        // The placeholder keeps the same keys with empty values, so readers of login_info see one
        // fixed shape when no data is available.
        loginInfo.put("user_id", "");
        loginInfo.put("account", "");
        loginInfo.put("user_name", "");
        loginInfo.put("is_logged_in", false);
        loginInfo.put("roles", new JSONArray());
        loginInfo.put("company_id", "");
        loginInfo.put("company_name", "");
        loginInfo.put("company_code", "");
        
        return loginInfo;
    }
    
    private static JSONObject buildSystemInfo(Activity activity) throws JSONException {
        JSONObject sysInfo = new JSONObject();
        
        // 获取 Logcat 日志
        JSONArray logs = new JSONArray();
        try {
            // Up to 50 matching lines; if reading fails, the empty array created above is kept.
            logs = getApplicationLogs(50);
        } catch (Exception e) {
            Log.w(TAG, "获取日志失败: " + e.getMessage());
        }
        sysInfo.put("app_logs", logs);
        
        JSONObject memoryInfo = new JSONObject();
        Runtime runtime = Runtime.getRuntime();
        // Integer division truncates twice, e.g. 10,485,759 bytes → 10,239 KB → 9 MB.
        memoryInfo.put("total_memory_mb", runtime.totalMemory() / 1024 / 1024);
        memoryInfo.put("used_memory_mb", (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024);
        sysInfo.put("memory_info", memoryInfo);
        
        JSONObject networkInfo = new JSONObject();
        networkInfo.put("is_connected", isNetworkConnected(activity));
        // The connection type is always reported as "unknown"; only is_connected is measured.
        networkInfo.put("connection_type", "unknown");
        sysInfo.put("network_info", networkInfo);
        
        return sysInfo;
    }
    
    /**
     * 获取应用日志
     * @param maxLines 最多获取的日志行数
     * @return JSONArray 包含日志行的数组
     */
    private static JSONArray getApplicationLogs(int maxLines) throws IOException {
        JSONArray logs = new JSONArray();
        Process process = null;
        BufferedReader reader = null;
        
        try {
            // 执行 logcat 命令获取日志
            process = Runtime.getRuntime().exec("logcat -d");
            reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
            
            String line;
            int count = 0;
            // A line is kept when it contains this class's tag or the package name from
            // getPackageName, and reading stops once maxLines lines have matched.
            while ((line = reader.readLine()) != null && count < maxLines) {
                // 过滤出与当前应用相关的日志
                if (line.contains(TAG) || line.contains(getPackageName())) {
                    logs.put(line);
                    count++;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "获取 logcat 失败: " + e.getMessage());
        } finally {
            // The finally block closes the reader and destroys the logcat process on every path,
            // including when exec fails and both are still null.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        
        return logs;
    }
    
    private static String getPackageName() {
        if (sContext != null) {
            return sContext.getPackageName();
        }
        // Used when init has not stored a context, for example because export was disabled at that
        // time.
        return "com.garbenor";
    }
    
    // ==================== 截图功能 ====================
    
    private static Bitmap takeScreenshot(Activity activity) {
        try {
            // Enables the drawing cache just long enough to copy it; createBitmap makes an
            // independent copy that stays valid after the cache is disabled.
            View view = activity.getWindow().getDecorView().getRootView();
            view.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);
            return bitmap;
        } catch (Exception e) {
            // A null drawing cache or any other failure ends here, and callers must handle a null
            // result.
            Log.e(TAG, "截图失败: " + e.getMessage());
            return null;
        }
    }
    
    private static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument; Base64.DEFAULT also inserts line
        // breaks into the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }
    
    // ==================== 辅助方法 ====================
    
    private static String getViewId(View view) {
        int id = view.getId();
        // Views with a resource id give names such as package:id/name; ids missing from resources,
        // such as generated ones, fall back to hex, so id 5 gives "0x5".
        if (id != View.NO_ID) {
            try {
                return view.getResources().getResourceName(id);
            } catch (android.content.res.Resources.NotFoundException e) {
                return "0x" + Integer.toHexString(id);
            }
        }
        return "no_id";
    }
    
    private static String getActivityTitle(Activity activity) {
        CharSequence title = activity.getTitle();
        return title != null ? title.toString() : "";
    }
    
    private static String getScreenResolution(Activity activity) {
        // Reads the current display metrics, so width and height swap when the orientation
        // changes.
        return activity.getResources().getDisplayMetrics().widthPixels + "x" +
               activity.getResources().getDisplayMetrics().heightPixels;
    }
    
    private static String getAppVersion(Context context) {
        try {
            android.content.pm.PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            // A null versionName given to JSONObject.put removes the key, so app_version may be
            // missing from _meta.
            return packageInfo.versionName;
        } catch (Exception e) {
            return "unknown";
        }
    }
    
    private static boolean isNetworkConnected(Context context) {
        try {
            android.net.ConnectivityManager cm = 
                (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A connecting network also counts as connected; any exception, such as a missing
            // network-state permission, returns false.
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        } catch (Exception e) {
            return false;
        }
    }
    
    private static String getCurrentTimestamp() {
        // A new formatter is created on each call, because SimpleDateFormat must not be shared
        // across threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // 格式以 'Z' 结尾，按 UTC 输出
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }
    
    // ==================== 保存和剪贴板 ====================
    
    private static void saveAndCopyToClipboard(Activity activity, JSONObject data) {
        try {
            // 生成文件名
            String filename = "navigation_export_android_" + System.currentTimeMillis() + ".json";
            
            // 保存到外部存储
            File exportDir = new File(activity.getExternalFilesDir(null), "exports");
            exportDir.mkdirs();
            
            File exportFile = new File(exportDir, filename);
            FileWriter writer = new FileWriter(exportFile);
            try {
                // The file gets JSON indented by two spaces, while the clipboard below gets a
                // second, compact serialisation of the same object.
                writer.write(data.toString(2)); // 格式化 JSON
            } finally {
                writer.close();
            }
            
            Log.i(TAG, "✓ 文件已保存: " + exportFile.getAbsolutePath());
            
            // 复制到剪贴板
            String jsonString = data.toString(); // 压缩格式
            android.content.ClipboardManager clipboard = 
                (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = 
                android.content.ClipData.newPlainText("navigation_export", jsonString);
            // Replaces whatever was on the clipboard before.
            clipboard.setPrimaryClip(clip);
            
            Log.i(TAG, "✓ 已复制到剪贴板");
            
            // 显示 Toast
            showToast(activity, "导出成功: " + filename);
            
        } catch (Exception e) {
            // Any failure in writing or copying is shown in a toast; if only the clipboard step
            // fails, the file has already been written.
            Log.e(TAG, "保存失败: " + e.getMessage(), e);
            showToast(activity, "导出失败: " + e.getMessage());
        }
    }
    
    private static void showToast(Activity activity, String message) {
        try {
            // Toast needs a thread with a Looper; calling this from another thread throws, which
            // is logged here instead of being raised.
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "显示 Toast 失败: " + e.getMessage());
        }
    }

}

/*
 * Picks a per-device settings provider by probing build fields and hidden system properties, and
 * also offers helpers that open system or in-app settings screens. obtainProvider runs the brand
 * and version checks in a fixed order and returns the first matching implementation, or an empty
 * fallback if none match. Each implementation supplies location, app and battery lists of
 * SetAdapter.SetItem plus a system code. The default getSetStatus walks those lists and asks each
 * item's checker for its state. Several checks read SystemProperties through reflection, and any
 * reflection failure counts as no match.
 */
package com.garbenor.waiqing.tools.itemprovider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.tools.CheckSetWebPlugin;
import com.garbenor.waiqing.tools.SetAdapter;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

public interface SetItemProvider {

    /**
     * The checks overlap, so their order decides the result. isXiaoMiOS2 and isXiaoMiOS1 run
     * before the broader isXiaoMiMiuiVersion. The versioned isOppo15 and isOppo12_14 checks run
     * before isOppo5_11 and isOnePlus5_11, which match the brand at any version. For example, a
     * device passing isOppo5_11 with release 13.1 fails isOppo15, passes isOppo12_14 and gets
     * Oppo12_14Provider; with release 10 it falls through to Oppo5_11Provider.
     */
    static SetItemProvider obtainProvider() {
        if (SetItemProvider.isHuaweiDevice()) {
            return new HuaWeiProvider();
        } else if (SetItemProvider.isHonorDevice()) {
            return new HonorProvider();
        } else if (SetItemProvider.isXiaoMiOS2()) {
            return new XiaoMiForOS2();
        } else if (SetItemProvider.isXiaoMiOS1()) {
            return new XiaoMiForOS1();
        } else if (SetItemProvider.isXiaoMiMiuiVersion()) {
            return new XiaoMiForMiui();
        } else if (SetItemProvider.isOppo15() || SetItemProvider.isOnePlus15()) {
            return new Oppo15Provider();
        } else if (SetItemProvider.isOppo12_14() || SetItemProvider.isOnePlus12_14()) {
            return new Oppo12_14Provider();
        } else if (SetItemProvider.isOppo5_11() || SetItemProvider.isOnePlus5_11()) {
            return new Oppo5_11Provider();
        } else if (SetItemProvider.isIqoo()) {
            return new IQooProvider();
        } else if (SetItemProvider.isVivo()) {
            return new Vivo11_13Provider();
        } else {
            // This fallback is used when no check matches. Every list it returns is null, so
            // callers must handle null lists. getSetStatus is overridden here to return an empty
            // string instead of the framed report.
            return new SetItemProvider() {
                @Override
                public List<SetAdapter.SetItem> appSetItems() {
                    return null;
                }

                @Override
                public List<SetAdapter.SetItem> locationSetItems() {
                    return null;
                }

                @Override
                public List<SetAdapter.SetItem> batterySetItems() {
                    return null;
                }

                @Override
                public String getSystemCode() {
                    return "";
                }

                @Override
                public String getSetStatus() {return "";
                }
            };
        }
    }

    static boolean isHuaweiDevice() {
        // A device whose manufacturer or brand equals the string tested by isHonorDevice is
        // rejected first, even if it also has the property read below. This sends it on to
        // isHonorDevice in obtainProvider.
        if ("HONOR".equalsIgnoreCase(Build.MANUFACTURER)
                || "HONOR".equalsIgnoreCase(Build.BRAND)) {
            return false;
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            return true;
        } else {
            // SystemProperties is a hidden platform class, so get is called through reflection. A
            // non-empty value for the build property counts as a match. A missing class or method,
            // or any invocation error, yields false.
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method m = c.getMethod("get", String.class);
                String version = (String) m.invoke(null, "ro.build.version.emui");
                return !TextUtils.isEmpty(version);
            } catch (Exception e) {
                return false;
            }
        }
    }

    static boolean isHonorDevice() {
        if ("HONOR".equalsIgnoreCase(Build.MANUFACTURER)
                || "HONOR".equalsIgnoreCase(Build.BRAND)) {
            return true;
        } else {
            try {
                Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                Method get = systemProperties.getMethod("get", String.class);
                String version = (String) get.invoke(null, "ro.build.version.emui");
                String theme = (String) get.invoke(null, "ro.config.hw_emui_theme");
                // Either property being non-empty is enough. This branch is reached only when
                // neither manufacturer nor brand matched above.
                return !TextUtils.isEmpty(version) || !TextUtils.isEmpty(theme);
            } catch (Exception e) {
                return false;
            }
        }
    }

    static boolean isXiaoMiMiuiVersion() {
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            @SuppressLint("DiscouragedPrivateApi") Method get = clz.getMethod("get", String.class);
            // An unset property comes back empty, which TextUtils.isEmpty treats as no match, just
            // as it does null.
            String version = (String) get.invoke(null, "ro.miui.ui.version.name");
            return !TextUtils.isEmpty(version);
        } catch (Exception ignored) {
        }
        return false;
    }

    static boolean isXiaoMiOS1() {
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            @SuppressLint("DiscouragedPrivateApi") Method get = clz.getMethod("get", String.class);
            String version = (String) get.invoke(null, "ro.system.build.version.incremental");
            // This is only a substring test on the incremental build string. Any value containing
            // the marker matches, whatever else it holds.
            if (version != null && version.contains("V816")) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    static boolean isXiaoMiOS2() {
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            @SuppressLint("DiscouragedPrivateApi") Method get = clz.getMethod("get", String.class);
            String version = (String) get.invoke(null, "ro.system.build.version.incremental");
            // This reads the same property as isXiaoMiOS1 with a different marker. obtainProvider
            // tests this one first, so a string containing both markers selects XiaoMiForOS2.
            if (version != null && version.contains("OS2")) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    static String getColorOSVersion() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            // This uses getDeclaredMethod rather than getMethod. Any failure returns an empty
            // string instead of throwing.
            @SuppressLint("DiscouragedPrivateApi") Method getMethod = systemProperties.getDeclaredMethod("get", String.class);
            return (String) getMethod.invoke(null, "ro.build.version.opporom");
        } catch (Exception e) {
            return "";
        }
    }

    static boolean isOnePlus12_14() {
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String brand = Build.BRAND.toUpperCase();
        boolean isOnePlus = manufacturer.equals("ONEPLUS") || brand.equals("ONEPLUS");
        if (!isOnePlus) return false;

        // 提取主版本号，兼容 "12.9.0.20" 这类字符串
        String release = android.os.Build.VERSION.RELEASE;
        try {
            // 提取第一段数字（如 12）
            if (release.contains(".")) {
                release = release.split("\\.")[0];
            }
            // A non-numeric release makes parseInt throw NumberFormatException, and the catch
            // turns that into false.
            int version = Integer.parseInt(release);
            return version >= 12 && version <= 14;
        } catch (Exception e) {
            // 安全兜底
            return false;
        }
    }

    static boolean isOnePlus5_11() {
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String brand = Build.BRAND.toUpperCase();
        // There is no version test here. It works as a catch-all only because obtainProvider tries
        // isOnePlus15 and isOnePlus12_14 first.
        return manufacturer.equals("ONEPLUS") || brand.equals("ONEPLUS");
    }

    static boolean isOnePlus15() {
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String brand = Build.BRAND.toUpperCase();
        boolean isOnePlus = manufacturer.equals("ONEPLUS") || brand.equals("ONEPLUS");
        if (!isOnePlus) return false;
        String release = android.os.Build.VERSION.RELEASE;
        // 提取主版本号，如“15.2.0.10” -> “15”
        if (release.contains(".")) {
            release = release.split("\\.")[0];
        }
        return release.equals("15");
    }

    static boolean isOppo5_11() {
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String brand = Build.BRAND.toUpperCase();
        // Like isOnePlus5_11, this matches the brand at any version and relies on the versioned
        // checks running earlier.
        return manufacturer.equals("OPPO") || brand.equals("OPPO");
    }
    /**
     * 判断是否为 Android 12、13 或 14（OPPO）
     */
    static boolean isOppo12_14() {
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String brand = Build.BRAND.toUpperCase();
        boolean isOppoBrand = manufacturer.equals("OPPO") || brand.equals("OPPO");
        if (!isOppoBrand) return false;

        // 提取主版本号，兼容 "14.2.0.70" 这类字符串
        String release = android.os.Build.VERSION.RELEASE;
        try {
            // 提取第一段数字（如 14）
            if (release.contains(".")) {
                release = release.split("\\.")[0];
            }
            int version = Integer.parseInt(release);
            return version >= 12 && version <= 14;
        } catch (Exception e) {
            // 安全兜底
            return false;
        }
    }

    /**
     * 判断是否为 Android 15（OPPO）
     */
    static boolean isOppo15() {
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String brand = Build.BRAND.toUpperCase();
        boolean isOppoBrand = manufacturer.equals("OPPO") || brand.equals("OPPO");
        if (!isOppoBrand) return false;

        // The whole release string is compared, so only exactly "15" matches here; "15.1" does
        // not.
        return Build.VERSION.RELEASE.equals("15");
    }

    static boolean isIqoo() {
        isVivoOrIQoo();
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String brand = Build.BRAND.toUpperCase();
        String model = Build.MODEL.toLowerCase();

        // The result depends only on manufacturer or brand equalling this string. obtainProvider
        // tries this before isVivo, so a device whose manufacturer and brand each match one of the
        // two gets IQooProvider.
        return manufacturer.equals("IQOO") || brand.equals("IQOO");
    }

    static boolean isVivoOrIQoo() {
        try {
            // 通过厂商属性判断
            Class<?> clz = Class.forName("android.os.SystemProperties");
            @SuppressLint("DiscouragedPrivateApi")
            Method get = clz.getMethod("get", String.class);
            String vivoOsName = (String) get.invoke(null, "ro.vivo.os.name");
            String vivoOsVersion = (String) get.invoke(null, "ro.vivo.os.version");
            // If either property comes back null, toLowerCase throws and the catch returns false.
            // A name containing either substring, in any case, matches.
            String osNameLower = vivoOsName.toLowerCase();
            String osVersionLower = vivoOsVersion.toLowerCase();
            if (osNameLower.contains("vivo") || osNameLower.contains("iqoo")) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    static boolean isVivo() {
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String brand = Build.BRAND.toUpperCase();
        return manufacturer.equals("VIVO") || brand.equals("VIVO");
    }

    static void launchSystemAppSet(Context context) {
        // 打开本应用的应用详情设置页
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package-scheme URI built from this app's own package name tells the details screen
        // which app to show.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    static void launchSystemSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        context.startActivity(intent);
    }

    static void launchWebSet(Context context, String url) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            // The target activity is loaded by name at runtime. The url travels under the bundle
            // key "url", together with the plugin class recorded by addPluginClassName.
            SystemUtils.addPluginClassName(bundle, CheckSetWebPlugin.class);
            Class<?> clz = Class.forName("com.garbenor.waiqing.tools.CheckSetWebActivity");
            // The context is cast to Activity, so callers must pass an Activity. A
            // ClassNotFoundException is only printed, and nothing is launched.
            SystemUtils.launchActivity(((Activity) context), clz, bundle);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    default String getSetStatus() {
        StringBuilder sb = new StringBuilder();
        // This appends one name:result line for each item that has a checker. Items without a
        // checker, and null lists, are skipped without output.
        Consumer<List<SetAdapter.SetItem>> consumer = list -> {
            if (list != null) {
                list.forEach(new Consumer<SetAdapter.SetItem>() {
                    @Override
                    public void accept(SetAdapter.SetItem item) {
                        if (item.checker != null) {
                            sb.append(item.name).append(":").append(item.checker.checkSetOk()).append("\n");
                        }
                    }
                });
            }
        };
        // The layout is a leading newline and star rule, then location lines, then app, then
        // battery, then a closing rule. For example, one location item named A whose checkSetOk
        // gives x produces a newline, the rule, "A:x" with a newline, and the rule. Each call to
        // this method runs every checker again.
        sb.append("\n").append("**********************").append("\n");
        consumer.accept(locationSetItems());
        consumer.accept(appSetItems());
        consumer.accept(batterySetItems());
        sb.append("**********************");
        return sb.toString();
    }

    /**
     * The fallback provider returns an empty string here.
     */
    String getSystemCode();

    /**
     * getSetStatus reports this list first and skips it when it is null.
     */
    List<SetAdapter.SetItem> locationSetItems();

    List<SetAdapter.SetItem> appSetItems();

    List<SetAdapter.SetItem> batterySetItems();
}

package com.garbenor.core.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

/**
 * 应用级语言管理器。
 * <p>
 * 持有当前语言码 / {@link Locale} / BCP-47 标识，并通过 {@link #wrap(Context)} 给兼容层
 * 注入正确的 {@link Configuration}，让 {@code LayoutInflater}、Toast、Dialog 等系统级
 * 组件拿到正确的 locale。
 * <p>
 * 通过这种方式注入后，调用方应使用 {@link Context#getResources()} 取资源。
 * <p>
 * 典型用法：
 * <pre>{@code
 * // Activity.attachBaseContext
 * @Override
 * protected void attachBaseContext(Context newBase) {
 *     super.attachBaseContext(LocaleManager.wrap(newBase));
 * }
 *
 * // Fragment.onAttach
 * @Override
 * public void onAttach(Context context) {
 *     super.onAttach(LocaleManager.wrap(context));
 * }
 * }</pre>
 */
public final class LocaleManager {

    private LocaleManager() {
    }

    /** 简体中文，默认值 */
    public static final String LANG_ZH_CN = "zh_CN";
    /** 英语 */
    public static final String LANG_EN    = "en";
    /** 西班牙语 */
    public static final String LANG_ES    = "es";

    /**
     * Only ever holds one of the three LANG_ codes, because setCurrent normalises its input.
     */
    private static volatile String sCurrentLangCode = LANG_ZH_CN;

    /**
     * 切换语言。会同步更新 {@link Locale#setDefault(Locale)}。
     */
    public static synchronized void setCurrent(String lang) {
        // Unknown or null codes become zh_CN; for example "fr" and "en_US" both map to zh_CN.
        sCurrentLangCode = normalize(lang);
        Locale.setDefault(toLocale(sCurrentLangCode));
    }

    /** 当前语言码（zh_CN / en / es） */
    public static String getCurrentCode() {
        return sCurrentLangCode;
    }

    /** 当前 {@link Locale} */
    public static Locale getCurrent() {
        return toLocale(sCurrentLangCode);
    }

    /** 当前 BCP-47 格式（如 {@code zh-CN} / {@code en-US} / {@code es-ES}），用于构造服务端 URL 参数 */
    public static String getCurrentBcp47() {
        // The tag always includes a country, even though Locale.ENGLISH and new Locale("es") carry
        // none.
        if (LANG_EN.equals(sCurrentLangCode)) return "en-US";
        if (LANG_ES.equals(sCurrentLangCode)) return "es-ES";
        return "zh-CN";
    }

    /**
     * 把当前语言 BCP-47 标识追加到 URL 末尾。
     * <ul>
     * <li>{@code zh_CN}（默认）→ {@code lang=zh-CN}</li>
     * <li>{@code en} → {@code lang=en-US}</li>
     * <li>{@code es} → {@code lang=es-ES}</li>
     * </ul>
     * 已存在 {@code lang=} 参数时不重复追加。null/空字符串原样返回。
     */
    public static String appendLangParamToUrl(String url) {
        if (url == null || url.isEmpty()) return url;
        // Any "lang=" substring counts. Example: "/p" becomes "/p?lang=zh-CN" and "/p?a=1" becomes
        // "/p?a=1&lang=zh-CN".
        if (url.contains("lang=")) return url;
        String sep = url.contains("?") ? "&" : "?";
        return url + sep + "lang=" + getCurrentBcp47();
    }

    /**
     * 用当前语言包一个 Context，给系统级组件（Inflater / Toast / Dialog 等）注入正确 locale。
     * <p>
     * <strong>调用方应使用 {@link Context#getResources()} 从返回的 Context 取资源</strong>。
     */
    public static Context wrap(Context base) {
        if (base == null) return null;
        Locale target = toLocale(sCurrentLangCode);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        // Configuration.setLocales and LocaleList require API 24.
        config.setLocales(new LocaleList(target));
        // 同步更新 JVM 默认 locale
        Locale.setDefault(target);
        try {
            return base.createConfigurationContext(config);
        } catch (Exception e) {
            // 创建失败时返回原 Context
            return base;
        }
    }

    /**
     * 把静态（非 locale-aware）的 {@link Resources} 与当前语言对齐：
     * 如果传入的 Resources 的首选 locale 跟 {@link #getCurrent()} 一致，原样返回；否则通过
     * {@code base.createConfigurationContext(...).getResources()} 创建一个新的 Resources，
     * 创建失败时原样返回。
     */
    public static Resources alignWith(Context base, Resources dirtyResources) {
        if (dirtyResources == null) return null;
        Locale target = toLocale(sCurrentLangCode);
        Configuration conf = dirtyResources.getConfiguration();
        // Only the first preferred locale is compared against the target.
        Locale cur = conf.getLocales().get(0);
        if (target.equals(cur)) return dirtyResources;
        Configuration newConf = new Configuration(conf);
        newConf.setLocales(new LocaleList(target));
        try {
            // A null base throws here and the exception is caught, so the original Resources is
            // returned.
            return base.createConfigurationContext(newConf).getResources();
        } catch (Exception e) {
            return dirtyResources;
        }
    }

    /**
     * Matches exact, case-sensitive codes only.
     */
    private static String normalize(String lang) {
        if (LANG_EN.equals(lang)) return LANG_EN;
        if (LANG_ES.equals(lang)) return LANG_ES;
        return LANG_ZH_CN;
    }

    private static Locale toLocale(String code) {
        if (LANG_EN.equals(code)) return Locale.ENGLISH;
        if (LANG_ES.equals(code)) return new Locale("es");
        return Locale.SIMPLIFIED_CHINESE;
    }
}

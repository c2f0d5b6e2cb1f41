/*
 * Manages the browser engine's cookie store: installing a list of cookies for a URL after clearing
 * session cookies, blanking every cookie of a URL, or clearing session or all cookies. Each
 * operation ends with flush, which persists changes using the call that matches the OS release.
 */
package com.garbenor.web;

import android.content.Context;
import android.os.Build;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;

import java.util.ArrayList;

public final class CookieUtils {

    /**
     * Session cookies are removed first, so persistent cookies plus the given list remain; each
     * entry is a raw cookie string set for the url.
     */
    public static void syncCookie(Context context, String url,ArrayList<String> arrayList) {

        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        if (arrayList != null && arrayList.size() > 0) {
            for (String cookie :  arrayList) {
                cookieManager.setCookie(url, cookie);
            }
        }
        flush();
    }

    public static void remove(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookiestring = cookieManager.getCookie(url);
        if (cookiestring != null) {
            // getCookie yields e.g. "a=1; b=2"; each name is then set to an empty value, here "a="
            // and "b=", rather than deleted.
            String[] cookies = cookiestring.split("; ");
            for (String c : cookies) {
                // set an empty value for each cookie name
                String id = c.split("=")[0] + "=";
                cookieManager.setCookie(url, id);
            }
        }
        flush();
    }

    public static void remove(boolean isSessionCookie) {

        CookieManager cookieManager = CookieManager.getInstance();
        // From Lollipop the plural removal methods are used, with a null callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isSessionCookie) {
                cookieManager.removeSessionCookies(null);
            }else {
                cookieManager.removeAllCookies(null);
            }
        }else {
            if (isSessionCookie) {
                cookieManager.removeSessionCookie();
            }else {
                cookieManager.removeAllCookie();
            }
        }
        flush();
    }

    private static void flush(){

        // Before Lollipop the sync manager does the persisting; syncCookie creates it with
        // createInstance first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        }else {
            CookieSyncManager.getInstance().sync();
        }
    }
}

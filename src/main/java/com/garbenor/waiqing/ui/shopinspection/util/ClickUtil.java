/*
 * Throttles repeated clicks per key: each key keeps the time of its last accepted click, and a
 * click arriving within the limit after it is reported as too fast. The shorter overloads fall
 * back to a shared default key and a 1000 ms limit.
 */
package com.garbenor.waiqing.ui.shopinspection.util;

import java.util.HashMap;
import java.util.Map;

public class ClickUtil {

    private static Map<String,Long> lastClickTime = new HashMap<>();
    private static String defaultKey = "click_utl_default_key";
    private static long clickLimitTime = 1000;

    /**
     * 最后一次点击与这次点击过快，默认间隔1秒
     */
    public static boolean clickTooFast() {
        return clickTooFast(defaultKey);
    }

    /**
     * 最后一次点击与这次点击过快，默认间隔1秒
     */
    public static boolean clickTooFast(String key) {
        return clickTooFast(key,clickLimitTime);
    }

    /**
     * 最后一次点击与这次点击过快
     * @param limit 间隔时间太少算过快，以ms为单位
     * @return true 过快,false 没有过快
     */
    public static boolean clickTooFast(String key,long limit) {
        long cur = System.currentTimeMillis();
        if (!lastClickTime.containsKey(key)) {
            // The first click for a key is never too fast.
            lastClickTime.put(key, cur);
        } else {
            // A rejected click does not refresh the stored time. With a limit of 1000, after an
            // accepted click at 0, a click at 600 is too fast, and a click at 1100 is accepted
            // because it is measured from 0.
            if (cur - lastClickTime.get(key) < limit) {
                return true;
            }
            lastClickTime.put(key, cur);
        }
        return false;
    }

}

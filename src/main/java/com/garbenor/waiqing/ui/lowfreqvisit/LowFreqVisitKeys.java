package com.garbenor.waiqing.ui.lowfreqvisit;

/**
 * 低频拜访消息 key 工具。
 */
final class LowFreqVisitKeys {

    private LowFreqVisitKeys() {
    }

    /**
     * 拼装一行低频拜访消息 key:
     * {@code {uid}_{date}_{monitorDateIndex}}
     */
    static String buildKey(String uid, String date, int monitorDateIndex) {
        return uid + "_" + date + "_" + monitorDateIndex;
    }
}

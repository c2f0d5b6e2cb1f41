/*
 * Holds one random check: its id, the expected window as second-based timestamps, and mutable
 * progress fields. Only the id and the window come from the constructors; the progress fields
 * always start at their defaults.
 */
package com.garbenor.waiqing.face;

import org.json.JSONObject;

/**
 * 随机检查任务数据类
 */
public class RandomCheckTask {

    public String id;
    public long expectedCheckStartTime;
    public long expectedCheckEndTime;
    public boolean hasTriggered = false;
    public boolean hasOperated = false;
    public String taskStatus = "NOT_STARTED";
    public long actualCompleteTime;

    public RandomCheckTask(String id, long expectedCheckStartTime, long expectedCheckEndTime) {
        this.id = id;
        this.expectedCheckStartTime = expectedCheckStartTime;
        this.expectedCheckEndTime = expectedCheckEndTime;
    }

    /**
     * Missing keys do not throw: optString gives "" for an absent id, and optLong gives 0 for an
     * absent time, which formatTaskStartTime treats as having no start time.
     */
    public RandomCheckTask(JSONObject json) {
        this.id = json.optString("id");
        this.expectedCheckStartTime = json.optLong("expectedCheckStartTime");
        this.expectedCheckEndTime = json.optLong("expectedCheckEndTime");
    }
}

package com.garbenor.waiqing.setupassistant;

import java.util.List;
import java.util.Map;

/**
 * 上报一次性载荷。
 * <ul>
 *   <li>设备信息：phoneModel / appVersion / osType / osVersion</li>
 *   <li>reportTime：上报发起时间</li>
 *   <li>overallStatus：整体完成状态</li>
 *   <li>groups：各组完成状态 map，key 为 itemGroup 字符串</li>
 *   <li>items：逐项状态明细</li>
 * </ul>
 */
public class BatchReportPayload {

    public String phoneModel;
    public String appVersion;
    public String osType;
    public String osVersion;
    public long reportTime;
    public String overallStatus;
    /**
     * Sent as a JSON object by the report runner. Entries with a null key are dropped, and null
     * values become empty strings.
     */
    public Map<String, String> groups;
    /**
     * A null list is sent as an empty array, and null elements are skipped.
     */
    public List<ReportItem> items;

    public static class ReportItem {
        public String itemName;
        public String itemGroup;
        /** 系统检测结果；可为 null */
        public String systemCheck;
        /** 人工确认结果；可为 null */
        public String manualConfirm;
        /** 最近状态更新时间；可为 null */
        public Long lastUpdateTime;
    }

    /**
     * 分组条目。
     */
    public static class GroupItem {
        public String itemGroup;
        public String itemName;
        public String source;
    }
}

/*
 * Builds a comma-separated id string with a cap on how many ids it includes. MAX_BATCH is the
 * per-request limit of 50 ids.
 */
package com.garbenor.waiqing.ui.approval.batch;

import java.util.Collection;

/**
 * 审批批量通过/驳回工具方法。
 */
public final class ApprovalBatchUtils {

    /**
     * 单次请求 ID 上限。
     */
    public static final int MAX_BATCH = 50;

    private ApprovalBatchUtils() {}

    /**
     * 把 collection 中的非空 id 用逗号拼接起来，最多 maxCount 个。
     */
    public static String joinIds(Collection<String> ids, int maxCount) {
        // A null or empty collection, or a cap of zero or less, gives an empty string.
        if (ids == null || ids.isEmpty() || maxCount <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        // Null and empty ids are skipped without counting toward the cap: ["a", "", "b", "c"] with
        // maxCount 2 gives "a,b".
        for (String id : ids) {
            if (id == null || id.length() == 0) continue;
            if (count >= maxCount) break;
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
            count += 1;
        }
        return sb.toString();
    }
}

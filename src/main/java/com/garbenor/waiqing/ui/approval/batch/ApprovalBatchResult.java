/*
 * Serializable holder for both batch responses. parseCheck fills the valid and invalid lists, the
 * total cost and the two flags, while parseApprove fills the success and failure counts and the
 * failure reasons. Each parser starts from a fresh instance, so the fields the other parser owns
 * stay at their defaults, and null data returns that empty instance. The lists start non-null, so
 * callers can iterate them without checks. Array entries that are not JSON objects are skipped.
 */
package com.garbenor.waiqing.ui.approval.batch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 批量审批结果解析。
 *
 * <p>预检接口返回 valid / invalid / total_cost，
 * 批量审批接口返回 success_count / fail_count / fail_reasons[]。
 * 本类同时给两种返回值提供解析，避免 JSON 字段映射散落在多处。</p>
 */
public class ApprovalBatchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 可批量处理的审批单。
     */
    public static class ValidItem implements Serializable {
        private static final long serialVersionUID = 1L;
        public String id;
        public String code;
        public String user_name;
        public String dept_name;
        public String typename;
        public boolean hasCost;
        public double cost;
        public long time_create;
    }

    /**
     * 不可批量处理的审批单及原因。
     */
    public static class InvalidItem implements Serializable {
        private static final long serialVersionUID = 1L;
        public String id;
        public String reason;
    }

    /**
     * 批量审批时的失败原因。
     */
    public static class FailReason implements Serializable {
        private static final long serialVersionUID = 1L;
        public String id;
        public String reason;
    }

    /**
     * 可批量处理的审批单列表。
     */
    public List<ValidItem> valid = new ArrayList<>();
    /**
     * 不可批量处理的审批单列表。
     */
    public List<InvalidItem> invalid = new ArrayList<>();
    /**
     * 总金额，hasTotalCost=true 时才使用。
     */
    public double totalCost;
    /**
     * 是否返回总金额。
     */
    public boolean hasTotalCost;
    /**
     * 通过意见是否必填（approve_remark_must），由预检接口返回。
     */
    public boolean approveRemarkMust;
    /**
     * 驳回范围是否锁定（deny_scope_locked），由预检接口返回。
     */
    public boolean denyScopeLocked;

    /**
     * 批量审批成功条数。
     */
    public int successCount;
    /**
     * 批量审批失败条数。
     */
    public int failCount;
    /**
     * 批量审批失败原因列表。
     */
    public List<FailReason> failReasons = new ArrayList<>();

    /**
     * optString turns missing fields into empty strings, and a missing array leaves its list
     * empty.
     */
    public static ApprovalBatchResult parseCheck(JSONObject data) {
        ApprovalBatchResult r = new ApprovalBatchResult();
        if (data == null) return r;

        // valid 是数组，每个元素带 id/code/user_name/cost 等字段
        JSONArray validArr = data.optJSONArray("valid");
        if (validArr != null) {
            for (int i = 0; i < validArr.length(); ++i) {
                JSONObject o = validArr.optJSONObject(i);
                if (o == null) continue;
                ValidItem v = new ValidItem();
                v.id = o.optString("id");
                v.code = o.optString("code");
                v.user_name = o.optString("user_name");
                v.dept_name = o.optString("dept_name");
                v.typename = o.optString("typename");
                // hasCost separates an absent or JSON-null cost from a real 0, so {"cost":null}
                // gives hasCost false and cost 0. The sheet only adds cost when hasCost is true.
                v.hasCost = o.has("cost") && !o.isNull("cost");
                v.cost = o.optDouble("cost", 0);
                // A missing time_create becomes 0, which the sheet treats as having no time.
                v.time_create = o.optLong("time_create");
                r.valid.add(v);
            }
        }

        // invalid 是数组，每个元素 { id, reason }
        JSONArray invalidArr = data.optJSONArray("invalid");
        if (invalidArr != null) {
            for (int i = 0; i < invalidArr.length(); ++i) {
                JSONObject o = invalidArr.optJSONObject(i);
                if (o == null) continue;
                InvalidItem iv = new InvalidItem();
                iv.id = o.optString("id");
                iv.reason = o.optString("reason");
                r.invalid.add(iv);
            }
        }

        // Uses the same absent-or-null test as each item's cost; totalCost falls back to 0 when it
        // is absent.
        r.hasTotalCost = data.has("total_cost") && !data.isNull("total_cost");
        r.totalCost = data.optDouble("total_cost", 0);
        // 接受 1 或 true，未传则为 false。
        r.approveRemarkMust = data.optInt("approve_remark_must", 0) == 1
                || data.optBoolean("approve_remark_must", false);
        r.denyScopeLocked = data.optInt("deny_scope_locked", 0) == 1
                || data.optBoolean("deny_scope_locked", false);
        return r;
    }

    public static ApprovalBatchResult parseApprove(JSONObject data) {
        ApprovalBatchResult r = new ApprovalBatchResult();
        if (data == null) return r;
        // Missing counts default to 0, matching what showResult prints for a null result.
        r.successCount = data.optInt("success_count");
        r.failCount = data.optInt("fail_count");
        JSONArray reasons = data.optJSONArray("fail_reasons");
        if (reasons != null) {
            for (int i = 0; i < reasons.length(); ++i) {
                JSONObject o = reasons.optJSONObject(i);
                if (o == null) continue;
                FailReason fr = new FailReason();
                fr.id = o.optString("id");
                fr.reason = o.optString("reason");
                r.failReasons.add(fr);
            }
        }
        return r;
    }
}

/*
 * Holds the relative endpoint paths that the two runners post to, for the precheck and for the
 * actual batch pass or reject, together with event code strings naming the two requests.
 */
package com.garbenor.waiqing.ui.approval.batch;

/**
 * 审批批量通过/驳回 URL 常量。
 *
 * <p>两个入口：
 * <ul>
 *   <li>check：批量处理之前先校验可处理条数 + 给出不可处理原因；</li>
 *   <li>approve：真正的批量通过/驳回。</li>
 * </ul>
 */
public class ApprovalBatchURLs {

    public static final String CHECK = "/api/approve/batch/check";
    public static final String APPROVE = "/api/approve/batch/approve";

    public static final String EVENTCODE_BATCH_CHECK = "approval.batch.check";
    public static final String EVENTCODE_BATCH_APPROVE = "approval.batch.approve";

    private ApprovalBatchURLs() {}
}

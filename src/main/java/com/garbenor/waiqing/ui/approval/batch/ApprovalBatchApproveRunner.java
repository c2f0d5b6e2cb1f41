/*
 * Sends the batch pass or reject request by posting the event's HashMap parameters, plus
 * send_im=1, to the approve path. The response's data object is parsed into an ApprovalBatchResult
 * and attached as the event's return parameter.
 */
package com.garbenor.waiqing.ui.approval.batch;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 批量通过 / 驳回 runner。
 *
 * <p>请求参数取自事件中的 HashMap，发送时追加 send_im=1。
 * 返回 data 由 {@link ApprovalBatchResult#parseApprove} 解析。</p>
 */
public class ApprovalBatchApproveRunner extends XHttpRunner {

    @Override
    public void onEventRun(Event event) throws Exception {
        HashMap map = event.findParam(HashMap.class);
        RequestParams requestParams = map != null ? new RequestParams(map) : new RequestParams();
        requestParams.add("send_im", "1");
        JSONObject json = doPost(event, ApprovalBatchURLs.APPROVE, requestParams);
        // When doPost yields null no result is attached, but the event is still marked successful,
        // so the receiver may find no ApprovalBatchResult.
        if (json != null) {
            event.addReturnParam(ApprovalBatchResult.parseApprove(json.optJSONObject("data")));
        }
        event.setSuccess(true);
    }
}

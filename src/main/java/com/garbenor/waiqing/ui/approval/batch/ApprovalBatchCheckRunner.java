/*
 * Posts the precheck request with the event's HashMap parameters to the check path, then parses
 * the data object with parseCheck and attaches the result to the event. The event is marked
 * successful even when no JSON came back and nothing was attached.
 */
package com.garbenor.waiqing.ui.approval.batch;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 批量审批预检接口 runner。
 *
 * <p>请求参数取自事件中的 HashMap。
 * 返回 data 由 {@link ApprovalBatchResult#parseCheck} 解析：valid[]（可批量处理）+ invalid[]（不可）+
 * total_cost + approve_remark_must / deny_scope_locked。</p>
 */
public class ApprovalBatchCheckRunner extends XHttpRunner {

    @Override
    public void onEventRun(Event event) throws Exception {
        HashMap map = event.findParam(HashMap.class);
        JSONObject json = doPost(event, ApprovalBatchURLs.CHECK,
                map != null ? new RequestParams(map) : new RequestParams());
        if (json != null) {
            event.addReturnParam(ApprovalBatchResult.parseCheck(json.optJSONObject("data")));
        }
        event.setSuccess(true);
    }

    /**
     * Returning true accepts every response at this hook, so the response code never rejects the
     * body here.
     */
    @Override
    protected boolean checkRequestSuccess(JSONObject json) {
        // 不按返回码判定失败，始终交给 parseCheck 处理
        return true;
    }
}

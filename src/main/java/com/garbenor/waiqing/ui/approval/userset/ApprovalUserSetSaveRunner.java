/*
 * Saves one personal approval setting by posting set_key and value, each taken from the event's
 * first parameter map only when present. A null reply or an exception from the POST is only logged
 * to the approval file log. The event is then marked successful either way, so callers get no
 * signal that the save did not happen.
 */
package com.garbenor.waiqing.ui.approval.userset;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.FileLogger;
import com.garbenor.core.http.XHttpRunner;

import java.util.HashMap;

import org.json.JSONObject;

/** N4 保存个人设置 /api/approve/userset/save. 保健式 catch, 永远 setSuccess(true). */
public class ApprovalUserSetSaveRunner extends XHttpRunner {
    private static final String URL = "/api/approve/userset/save";

    @Override
    public void onEventRun(Event event) throws Exception {
        // 保健式 catch：保存失败不报错，catch 后继续 setSuccess(true)
        @SuppressWarnings("unchecked")
        HashMap<String, String> paramMap = (HashMap<String, String>) event.getParamAtIndex(0);
        RequestParams params = new RequestParams();
        if (paramMap != null) {
            if (paramMap.get("set_key") != null) {
                params.put("set_key", paramMap.get("set_key"));
            }
            if (paramMap.get("value") != null) {
                params.put("value", paramMap.get("value"));
            }
        }
        // Only the network call sits inside the try; building the parameters happens before it.
        try {
            // null / 异常 → 记日志、保持 silent fallback、永远 success
            JSONObject jsonObject = doPost(event, URL, params);
            if (jsonObject == null) {
                FileLogger.getInstance("approval").warn("N4 save userset returned null response (silent fallback)");
            }
        } catch (Exception e) {
            // The log line keeps the exception's simple class name and its message, not the stack
            // trace.
            FileLogger.getInstance("approval").warn("N4 save userset failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        event.setSuccess(true);
    }
}

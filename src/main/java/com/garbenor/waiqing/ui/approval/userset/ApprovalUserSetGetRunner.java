/*
 * Loads one personal approval setting. It reads an optional set_key from the map in the event's
 * first parameter and sends it as a GET query. When the reply has a data object, that object is
 * mapped into an ApprovalUserSetResponse and added as the event's return parameter.
 */
package com.garbenor.waiqing.ui.approval.userset;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;

import java.util.HashMap;

import org.json.JSONObject;

/** N4 个人设置加载 /api/approve/userset/get. params: set_key. 解析 data 为 ApprovalUserSetResponse. */
public class ApprovalUserSetGetRunner extends XHttpRunner {
    private static final String URL = "/api/approve/userset/get";

    @Override
    public void onEventRun(Event event) throws Exception {
        @SuppressWarnings("unchecked")
        HashMap<String, String> paramMap = (HashMap<String, String>) event.getParamAtIndex(0);
        RequestParams params = new RequestParams();
        // set_key is sent only when the map exists and holds it; otherwise the request goes out
        // with no parameters.
        if (paramMap != null && paramMap.get("set_key") != null) {
            params.put("set_key", paramMap.get("set_key"));
        }
        JSONObject jsonObject = doGet(event, URL, params);
        if (jsonObject != null) {
            JSONObject data = jsonObject.optJSONObject("data");
            if (data != null) {
                ApprovalUserSetResponse response = new ApprovalUserSetResponse();
                JsonParseUtils.parse(data, response);
                event.addReturnParam(response);
            }
        }
        // Success is set whenever doGet returns without throwing, even if the reply or its data
        // object is null, so callers must check whether a return parameter exists.
        event.setSuccess(true);
    }
}

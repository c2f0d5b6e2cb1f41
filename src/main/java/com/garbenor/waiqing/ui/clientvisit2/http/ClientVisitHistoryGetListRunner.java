/*
 * Loads the visit history of one client together with its summary figures. The clienteleId from
 * the caller's map is also wrapped in a one-element clienteleIds array. The same params, offset
 * included, are posted first to the list URL and then to the summaries endpoint. Return params
 * follow that order: the ClientVisit2 list, the page info, then a PlanStatistic.
 */
package com.garbenor.waiqing.ui.clientvisit2.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.a.plan.PlanStatistic;
import com.garbenor.waiqing.ui.clientvisit2.entity.ClientVisit2;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientVisitHistoryGetListRunner extends XHttpRunner {
    protected final String mUrl;

    public ClientVisitHistoryGetListRunner(String url) {
        mUrl = url;
    }
    @Override
    public void onEventRun(Event event) throws Exception {
        HashMap<String, String> pamras = event.findParam(HashMap.class);
        JSONArray clienteleIds = new JSONArray();
        clienteleIds.put(pamras.get("clienteleId"));
        RequestParams params = new RequestParams(pamras);
        params.setUseJsonStreamer(true);
        params.put("clienteleIds", clienteleIds);
        addOffset(params, event);
        JSONObject json = doPost(event,mUrl,params);
        event.addReturnParam(JsonParseUtils.parseArrays(json.getJSONArray("data"), ClientVisit2.class));
        HttpPageParam ppp = HttpPageParam.obtainFromPageJson(json.getJSONObject("page"));
        event.addReturnParam(ppp);

        // 获取统计数据
        json = doPost(event, "/api/visit-detail-schedule/find-visit-detail-schedule-summaries",params);
        if(json.has("data") & !json.isNull("data")) {
            json = json.getJSONObject("data");
        }
        // When data is absent or null, the whole response object goes to buildObject instead of
        // its data part.
        event.addReturnParam((PlanStatistic) JsonParseUtils.buildObject(PlanStatistic.class, json));

        event.setSuccess(true);
    }


}

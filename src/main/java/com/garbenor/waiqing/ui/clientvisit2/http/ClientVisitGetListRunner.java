/*
 * Loads one page of visits and then their totals, using two POSTs on the same event. The first
 * call sends the caller's map plus the paging offset to the URL given at construction, then
 * returns the parsed ClientVisit2 list and the page info. The same RequestParams are reused for
 * the statistics call, with date, follower and status entries added. The resulting
 * ClientVisitStatistics is added as the third return param.
 */
package com.garbenor.waiqing.ui.clientvisit2.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.clientvisit2.entity.ClientVisit2;
import com.garbenor.waiqing.ui.clientvisit2.entity.ClientVisitStatistics;

import java.util.HashMap;

import org.json.JSONObject;

public class ClientVisitGetListRunner extends XHttpRunner {
    protected final String mUrl;

    public ClientVisitGetListRunner(String url) {
        mUrl = url;
    }
    @Override
    public void onEventRun(Event event) throws Exception {
        HashMap<String, String> pamras = event.findParam(HashMap.class);
        RequestParams params = new RequestParams(pamras);
        params.setUseJsonStreamer(true);
        addOffset(params, event);
        JSONObject json = doPost(event,mUrl,params);
        event.addReturnParam(JsonParseUtils.parseArrays(json.getJSONArray("data"), ClientVisit2.class));
        HttpPageParam ppp = HttpPageParam.obtainFromPageJson(json.getJSONObject("page"));
        event.addReturnParam(ppp);

        // 获取统计数据
        if(pamras.containsKey("startVisitDate")) {
            params.put("startDate",params.getUrlParams("startVisitDate"));
            params.put("endDate",params.getUrlParams("endVisitDate"));
        }
        if(pamras.containsKey("followerUserId")) {
            // The statistics call takes the follower under the key followerId, so the list's
            // followerUserId value is copied across to that key.
            params.put("followerId",pamras.getOrDefault("followerUserId", ""));
        }
        params.put("visitStatus","FINISHED");
        json = doPost(event, "/api/actual-visit/find-actual-visit-statistics",params);
        event.addReturnParam(new ClientVisitStatistics(json.getJSONObject("data")));

        event.setSuccess(true);
    }


}

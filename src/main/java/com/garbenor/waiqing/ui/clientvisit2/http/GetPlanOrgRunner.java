/*
 * Fetches the organization tree for planning and returns only the children of the first root node.
 * These are PlanOrgItem objects, already sorted with people first. When the response has no data
 * or an empty array, no return param is added, yet the event still reports success.
 */
package com.garbenor.waiqing.ui.clientvisit2.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.ui.clientvisit2.entity.PlanOrgItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPlanOrgRunner extends XHttpRunner {

    @Override
    public void onEventRun(Event event) throws Exception {
        HashMap<String, String> params1 = event.findParam(HashMap.class);
        RequestParams params = new RequestParams(params1);
        params.setUseJsonStreamer(true);

        JSONObject json = doPost(event, "/organization-architecture/list-organization-architectures", params);
        List<PlanOrgItem> planOrgs = new ArrayList<>();
        if(json.has("data")) {
            JSONArray orgs = json.getJSONArray("data");
            // 需要这个根节点 数据全在 children
            for (int i = 0; i < orgs.length(); i++) {
                planOrgs.add(new PlanOrgItem(orgs.getJSONObject(i)));
            }
        }
        // Only the first root is used. Its children list is null when that root had no children
        // key.
        if(planOrgs.size() > 0) {
            event.addReturnParam(planOrgs.get(0).children);
        }
        event.setSuccess(true);
    }
}

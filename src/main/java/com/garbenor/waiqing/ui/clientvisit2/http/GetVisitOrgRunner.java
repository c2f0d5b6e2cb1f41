/*
 * Fetches the visit organization tree for the local user and the current day's finished-visit
 * statistics in two sequential POSTs. The tree is linked so each child knows its parent, and users
 * in the setup get their parent department. Return parameters are added in order: org list, setup
 * (only when data exists), then statistics.
 */
package com.garbenor.waiqing.ui.clientvisit2.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.ui.clientvisit2.ClientVisitSetup;
import com.garbenor.waiqing.ui.clientvisit2.entity.ClientVisitStatistics;
import com.garbenor.waiqing.ui.clientvisit2.entity.VisitOrgItem;
import com.garbenor.waiqing.utils.DateFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetVisitOrgRunner extends XHttpRunner {

    @Override
    public void onEventRun(Event event) throws Exception {
        HashMap<String, VisitOrgItem> parents = new HashMap<>();

        HashMap<String, String> params1 = event.findParam(HashMap.class);
        params1.put("ownerUserId", IMKernel.getLocalUser()); // 我是登录用户 写死
        params1.put("authorityType", "VISIT_NEW_RECORD");
        params1.put("action", "view");
        RequestParams params = new RequestParams(params1);
        params.setUseJsonStreamer(true);

        JSONObject json = doPost(event, "/visit/customOrganizationArchitectures/getCustomOrganizationArchitectures", params);
        List<VisitOrgItem> planOrgs = new ArrayList<>();
        if(json.has("data")) {
            JSONArray orgs = json.getJSONObject("data").getJSONArray("organizationArchitectures");
            // 需要这个根节点 数据全在 children
            for (int i = 0; i < orgs.length(); i++) {
                planOrgs.add(new VisitOrgItem(orgs.getJSONObject(i)));
            }
        }
        // A lone department root is dropped and its children become the top level; null children
        // yield an empty list.
        if(planOrgs.size() == 1 && planOrgs.get(0).isDepartment) {
            planOrgs = planOrgs.get(0).children != null ? planOrgs.get(0).children : new ArrayList<>();
        }
        // Runs after the flattening, so top-level items get no mParent or parents list from here.
        fillCacheData(parents, planOrgs);
        event.addReturnParam(planOrgs);

        if(json.has("data")) {
            ClientVisitSetup cs = new ClientVisitSetup(json.getJSONObject("data"));
            // Users whose id is not a child of any department get a null parent.
            cs.set_user.forEach(u -> {
                u.mParent = parents.get(u.getId());
            });
            event.addReturnParam(cs);
        }

        // 获取统计数据
        String curDate = DateFormatUtils.format(XApplication.getFixSystemTime()/1000, DateFormatUtils.getDateFormat("yyyy-MM-dd"));
        // The same params object is reused, so the statistics request also carries the user,
        // authority and action fields.
        params.put("startDate",curDate);
        params.put("endDate",curDate);
        params.put("visitStatus","FINISHED");
        json = doPost(event, "/api/actual-visit/find-actual-visit-statistics",params);
        // Unlike the first response, a missing data object here throws out of onEventRun.
        ClientVisitStatistics cs = new ClientVisitStatistics(json.getJSONObject("data"));
        cs.startDate = curDate;
        cs.endDate = curDate;
        event.addReturnParam(cs);
        event.setSuccess(true);
    }

    /**
     * Walks the tree depth-first, linking only children of departments. Each child's ancestor-id
     * list is copied from its parent's before recursing, so lists grow root-down; e.g. A→B→C gives
     * B.parents=[A], C.parents=[A,B], and the map holds B→A, C→B. A repeated id keeps the last
     * parent written.
     */
    protected void fillCacheData(HashMap<String, VisitOrgItem> parents, List<VisitOrgItem> orgs) {
        orgs.forEach(p -> {
            if(p.isDepartment) {
                List<VisitOrgItem> children = p.children != null? p.children : new ArrayList<>();
                for (VisitOrgItem c : children) {
                    c.mParent = p;
                    c.parents = new ArrayList<>();
                    if(p.parents != null) {
                        c.parents.addAll(p.parents);
                    }
                    c.parents.add(p.getId());
                    parents.put(c.getId(), p);
                }
                fillCacheData(parents, children);
            }
        });

    }

}

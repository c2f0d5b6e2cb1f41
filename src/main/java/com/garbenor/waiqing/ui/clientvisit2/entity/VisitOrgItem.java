/*
 * Builds the organization tree for the visit view from nested JSON, recording for each node
 * whether it is a department and its actual visit count. Each node parses its own children array
 * recursively and sorts them with people first. GetVisitOrgRunner later sets parent links and
 * ancestor id lists on these nodes.
 */
package com.garbenor.waiqing.ui.clientvisit2.entity;

import com.garbenor.waiqing.activity.BaseUserLookActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitOrgItem extends BaseUserLookActivity.BaseUserLook {
    public boolean isDepartment;
    public List<VisitOrgItem> children;
    /**
     * Defaults to 0 when actualVisitTimes is absent from the node.
     */
    public int visit_num;

    public VisitOrgItem(String id) {
        super(id);
    }

    public VisitOrgItem(JSONObject json) {
        super(json.optString("id"));
        setName(json.optString("name"));
        setPicUrl(json.optString("avatar"));
        if(getPicUrl().contains("Expires")) {
            setPicUrl(getPicUrl().split("Expires")[0]);
        }
        isDepartment = json.optBoolean("isDepartment");
        // 实际拜访数
        visit_num = json.optInt("actualVisitTimes", 0);
        if(json.has("children")) {
            JSONArray children = null;
            try {
                children = json.getJSONArray("children");
                parseChildren(children);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void parseChildren(JSONArray json) throws JSONException {
        children = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            children.add(new VisitOrgItem(json.getJSONObject(i)));
        }
        // People sort ahead of departments, and within each group ids compare as strings. A
        // failure while building children reaches the constructor, which prints it and keeps the
        // partial list.
        children.sort(new Comparator<VisitOrgItem>() {
            @Override
            public int compare(VisitOrgItem o1, VisitOrgItem o2) {
                if (o1.isDepartment && o2.isDepartment
                        || !o1.isDepartment && !o2.isDepartment) {
                    return o1.getId().compareTo(o2.getId());
                } else if (o1.isDepartment) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    @Override
    public boolean isDept() {
        return isDepartment;
    }
}

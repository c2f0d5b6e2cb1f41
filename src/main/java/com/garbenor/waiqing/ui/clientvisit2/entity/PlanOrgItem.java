/*
 * Builds a tree of organization nodes for the plan list from nested JSON, where each node is
 * either a department or a person. The JSON constructor reads one node and, through parseChildren,
 * recurses into its children array, so passing the root object builds the whole tree. Through
 * PlanInfoProvider the adapter reads department status and counts. The plan total is the sum of
 * visited and not-visited clients, and the complete count is the visited part alone.
 */
package com.garbenor.waiqing.ui.clientvisit2.entity;

import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.a.plan.PlanListOrgAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanOrgItem extends BaseUser implements PlanListOrgAdapter.PlanInfoProvider {
    public boolean isDepartment;
    private int hasVisitClienteleNumbers;
    private int notVisitedClienteleNumbers;
    public List<PlanOrgItem> children;

    public PlanOrgItem(String id) {
        super(id);
    }

    /**
     * The avatar URL is cut at the first "Expires", keeping only the part before it. Any failure
     * while reading children is printed and swallowed. In that case children holds whatever was
     * built before the failure, and it stays null when the key is absent.
     */
    public PlanOrgItem(JSONObject json) {
        super(json.optString("id"));
        setName(json.optString("name"));
        setPicUrl(json.optString("avatar"));
        if(getPicUrl().contains("Expires")) {
            setPicUrl(getPicUrl().split("Expires")[0]);
        }
        isDepartment = json.optBoolean("isDepartment");
        hasVisitClienteleNumbers = json.optInt("hasVisitClienteleNumbers", 0);
        notVisitedClienteleNumbers = json.optInt("notVisitedClienteleNumbers", 0);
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
        // Non-departments sort ahead of departments. Within each group, ids compare as strings, so
        // "10" comes before "9".
        children = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            children.add(new PlanOrgItem(json.getJSONObject(i)));
        }
        children.sort(new Comparator<PlanOrgItem>() {
            @Override
            public int compare(PlanOrgItem o1, PlanOrgItem o2) {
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

    @Override
    public boolean isEdit() {
        return false;
    }

    @Override
    public int planNum() {
        return hasVisitClienteleNumbers + notVisitedClienteleNumbers;
    }

    @Override
    public int completeNum() {
        return hasVisitClienteleNumbers;
    }
}

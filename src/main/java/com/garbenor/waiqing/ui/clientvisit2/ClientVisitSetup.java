/*
 * Builds the visit setup's user list from JSON: department ids from "customDepartmentIds" first,
 * then user ids from "customUserIds". Each id is wrapped as a VisitOrgItem, with isDepartment set
 * to match its source. A missing key or a non-array value adds nothing, and getSetupUsers hands
 * out a new list.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import com.garbenor.waiqing.activity.BaseUserLookActivity;
import com.garbenor.waiqing.activity.BaseUserSetupActivity;
import com.garbenor.waiqing.ui.clientvisit2.entity.VisitOrgItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientVisitSetup extends BaseUserSetupActivity.SetupInfo {
  
	public List<VisitOrgItem> set_user = new ArrayList<>();

	public ClientVisitSetup(JSONObject jo){
	    List<String> depts = parse(jo, "customDepartmentIds");
        // Departments are added before users, so they come first in set_user.
        set_user.addAll(depts.stream().map(it -> {
            VisitOrgItem item = new VisitOrgItem(it);
            item.isDepartment = true;
            return item;
        }).collect(Collectors.toList()));
        List<String> userIds = parse(jo, "customUserIds");
        set_user.addAll(userIds.stream().map(it -> {
            VisitOrgItem item = new VisitOrgItem(it);
            item.isDepartment = false;
            return item;
        }).collect(Collectors.toList()));
	}

    private List<String> parse(JSONObject jo, String key) {
        // optJSONArray returns null both for a missing key and for a non-array value, and both
        // cases fall through to the empty list.
        if (jo.optJSONArray(key) != null) {
            List<String> res = new ArrayList<>();
            JSONArray jsonArray = jo.optJSONArray(key);
            for (int i = 0; i < jsonArray.length(); i++) {
                res.add(jsonArray.optString(i));
            }
            return res;
        }
        return Collections.emptyList();
    }

    @Override
    public Collection<BaseUserLookActivity.BaseUserLook> getSetupUsers() {
        // Returns a new list, so changes to it leave set_user untouched; the items themselves are
        // shared.
        return new ArrayList<>(set_user);
    }

}

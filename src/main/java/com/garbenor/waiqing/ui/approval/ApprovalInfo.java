package com.garbenor.waiqing.ui.approval;

import com.garbenor.waiqing.model.IdAndName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One step of an approval process ({"time", "status", "remark", "user": [{"id","name"}...]}):
 * its time (seconds), status ("2" waiting, "1" passed; other kinds of step prefix their own
 * status), remark, and its users, the last of whom is the approver.
 */
public class ApprovalInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public long time;
	public String status = "";
	public String remark;
	public List<IdAndName> user = new ArrayList<IdAndName>();

	public ApprovalInfo(JSONObject jo) {
		time = jo.optLong("time");
		status = jo.optString("status");
		remark = jo.optString("remark");
		JSONArray users = jo.optJSONArray("user");
		if (users != null) {
			for (int i = 0; i < users.length(); i++) {
				JSONObject u = users.optJSONObject(i);
				if (u != null) {
					user.add(new IdAndName(u));
				}
			}
		}
	}
}

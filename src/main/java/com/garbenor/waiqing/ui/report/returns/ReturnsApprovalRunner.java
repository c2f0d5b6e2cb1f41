/*
 * Sends an approval or rejection for a returns item to the server, then mirrors that decision in
 * the item's local process detail so the screen can update without reloading. Caller parameters
 * are renamed by remapParams before the post. The local changes are decided by reading those same
 * remapped values back from the request. When an ApprovalItemBase is among the event parameters,
 * the server response is parsed into it and both are returned as results.
 */
package com.garbenor.waiqing.ui.report.returns;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.approval.ApprovalInfo;
import com.garbenor.waiqing.ui.approval.ApprovalItemBase;
import com.garbenor.waiqing.ui.approval.ApprovalProcessDetail;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReturnsApprovalRunner extends XHttpRunner{
	/**
	 * Endpoint set by the constructor; every event posts to it.
	 */
	private final String mUrl; 
	
	public ReturnsApprovalRunner(String url) {
		mUrl = url;
	}

	@Override
    public void onEventRun(Event event) throws Exception {
		HashMap<String, String> hm = event.findParam(HashMap.class);
        // Remapping comes first because the local update below reads type and approve_id from
        // these request values, not from the caller's map.
        RequestParams params = new RequestParams(remapParams(hm));
        params.add("send_im", "1");
        JSONObject joResult = doPost(event, mUrl, params);
        ApprovalItemBase item = event.findParam(ApprovalItemBase.class);
        // Without an ApprovalItemBase only success is set, and the server response is not added as
        // a return value.
        if (item == null) {
            event.setSuccess(true);
            return ;
        }

        // With no process detail the local edits are skipped, but the response is still parsed
        // into the item.
        ApprovalProcessDetail detail = item.getProcessDetail();
        if (detail != null) {
            ApprovalInfo current = detail.getFirstWaitApproval();
            String type = params.getUrlParams("type");
            String approveId = params.getUrlParams("approve_id");
            String nextName = params.getUrlParams("approval_name");

            // The first waiting step is taken as the one being decided; if none is waiting, no
            // step changes.
            if (current != null) {
                current.remark = params.getUrlParams("approve_remark");

                // Type "1" approves and marks the step "1". With no next approver id, the item
                // becomes "1" only when this was the last step. With an id, a pending step for
                // that approver is appended and editmode becomes 2.
                if ("1".equals(type)) {
                    current.status = "1";
                    detail.editmode = 0;
                    if (TextUtils.isEmpty(approveId)) {
                        if (current == detail.getLastApprovalInfo()) {
                            item.setStatus("1");
                        }
                    } else {
                        detail.editmode = 2;
                        detail.process_list.add(buildApprovalInfo(approveId, nextName));
                    }
                } else if ("0".equals(type)) {
                    current.status = "3";
                    item.setStatus("3");
                }

                // Dividing by 1000 keeps whole seconds, e.g. 5,999 becomes 5.
                long time = XApplication.getFixSystemTime() / 1000L;
                current.time = time;
            }
        }

        // The response is parsed into the item after the local edits.
        JsonParseUtils.parse(joResult, item);
        event.addReturnParam(item);
        event.addReturnParam(joResult);
        event.setSuccess(true);
    }
	
	/**
	 * Returns a new map in which type "2" becomes "0" and other type values pass through.
	 * approval_id is renamed approve_id, and every other key is copied as is. A null source gives
	 * an empty map; e.g. {type:2, approval_id:u7} becomes {type:0, approve_id:u7}.
	 */
	private HashMap<String, String> remapParams(HashMap<String, String> source) {
        HashMap<String, String> remapped = new HashMap<String, String>();
        if (source == null) {
            return remapped;
        }

        for (Map.Entry<String, String> entry : source.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if ("type".equals(key)) {
                if ("2".equals(value)) {
                    value = "0";
                }
                remapped.put("type", value);
            } else if ("approval_id".equals(key)) {
                remapped.put("approve_id", value);
            } else {
                remapped.put(key, value);
            }
        }
        return remapped;
    }

    /**
     * Builds a pending step for the next approver: a "user" array holding one object with id and
     * name, plus status "2", wrapped in an ApprovalInfo.
     */
    private ApprovalInfo buildApprovalInfo(String approveId, String approvalName) throws Exception {
        JSONObject user = new JSONObject();
        user.put("id", approveId);
        user.put("name", approvalName);

        JSONObject info = new JSONObject();
		JSONArray users = new JSONArray();
        users.put(user);
        info.put("user", users);
        info.put("status", "2");
        return new ApprovalInfo(info);
    }
}

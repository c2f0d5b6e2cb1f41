/*
 * Sends one BatchReportPayload, taken from the event, as a single JSON POST to the batch-report
 * endpoint. The event is marked successful only when a reply comes back and passes
 * checkRequestSuccess. Device fields and the overall status go in as flat strings. Groups and
 * items are turned into a nested JSON object and array by two helpers that skip null entries.
 * Every failure path, including a thrown exception, ends in setSuccess(false) and a log line
 * rather than propagating.
 */
package com.garbenor.waiqing.setupassistant;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetupHelperBatchReportRunner extends XHttpRunner {

    @Override
    public void onEventRun(Event event) throws Exception {
        try {
            BatchReportPayload payload = event.findParam(BatchReportPayload.class);
            // Without a payload nothing is sent and the event fails at once.
            if (payload == null) {
                SetupHelperLogger.getInstance().warn("report missing payload");
                event.setSuccess(false);
                return;
            }
            RequestParams params = new RequestParams();
            // With the JSON streamer the body is sent as JSON, so the JSONObject and JSONArray put
            // below keep their nested structure.
            params.setUseJsonStreamer(true);
            params.add("phoneModel", nullSafe(payload.phoneModel));
            params.add("appVersion", nullSafe(payload.appVersion));
            params.add("osType", nullSafe(payload.osType));
            params.add("osVersion", nullSafe(payload.osVersion));
            params.add("reportTime", String.valueOf(payload.reportTime));
            params.add("overallStatus", nullSafe(payload.overallStatus));
            params.put("groups", buildGroupsJson(payload));
            params.put("items", buildItemsJson(payload));
            JSONObject ret = doPost(event, "/api/phoneHelper/itemStatus/batchReport", params);
            if (ret != null && checkRequestSuccess(ret)) {
                event.setSuccess(true);
                SetupHelperLogger.getInstance().log("report ok"
                        + " overall=" + payload.overallStatus
                        + " groups=" + payload.groups
                        + " items=" + (payload.items == null ? 0 : payload.items.size())
                        + " reportTime=" + payload.reportTime);
            } else {
                // A null reply is logged as "null"; otherwise the reply's messageCode is logged,
                // which is empty if absent.
                String code = ret == null ? "null" : ret.optString("messageCode");
                SetupHelperLogger.getInstance().warn("report failed"
                        + " messageCode=" + code);
                event.setSuccess(false);
            }
        } catch (Exception e) {
            SetupHelperLogger.getInstance().warn("report exception: " + e.getMessage());
            event.setSuccess(false);
        }
    }

    private static JSONObject buildGroupsJson(BatchReportPayload payload) {
        JSONObject groups = new JSONObject();
        try {
            if (payload.groups != null) {
                for (Map.Entry<String, String> entry : payload.groups.entrySet()) {
                    if (entry.getKey() == null) continue;
                    // Entries with a null key are dropped and null values become "", so a group
                    // mapped to null is sent as an empty string.
                    groups.put(entry.getKey(), nullSafe(entry.getValue()));
                }
            }
        } catch (Exception ignored) { }
        // If a put throws, the object built up to that point is still returned.
        return groups;
    }

    private static JSONArray buildItemsJson(BatchReportPayload payload) {
        JSONArray arr = new JSONArray();
        try {
            if (payload.items != null) {
                for (BatchReportPayload.ReportItem item : payload.items) {
                    if (item == null) continue;
                    JSONObject obj = new JSONObject();
                    obj.put("itemName", nullSafe(item.itemName));
                    obj.put("itemGroup", nullSafe(item.itemGroup));
                    // Optional fields use JSONObject.NULL because org.json drops a key that is put
                    // with plain null; this way every item carries all five keys, with an explicit
                    // JSON null where a value is unknown.
                    obj.put("systemCheck", item.systemCheck == null ? JSONObject.NULL : item.systemCheck);
                    obj.put("manualConfirm", item.manualConfirm == null ? JSONObject.NULL : item.manualConfirm);
                    obj.put("lastUpdateTime", item.lastUpdateTime == null ? JSONObject.NULL : item.lastUpdateTime);
                    arr.put(obj);
                }
            }
        } catch (Exception ignored) { }
        // After a thrown exception the array holds only the items added before it.
        return arr;
    }

    private static String nullSafe(String value) {
        return value == null ? "" : value;
    }
}

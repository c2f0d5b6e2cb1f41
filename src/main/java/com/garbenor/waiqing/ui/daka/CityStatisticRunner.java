/*
 * Posts the event's string parameters to a fixed statistics URL and turns the JSON reply into a
 * column description plus one count row per city. onEventRun builds the form body, calls doPost,
 * hands the reply to parseResponse, and returns the meta and the item list through the event.
 * parseResponse must read type_columns before list, because the column keys it collects decide
 * which per-type counts are pulled out of every row.
 */
package com.garbenor.waiqing.ui.daka;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 请求城市统计接口，解析统计列（type_columns）和按城市的统计（list）。
 */
public class CityStatisticRunner extends XHttpRunner {
    private final String mUrl;

    public CityStatisticRunner(String url) {
        mUrl = url;
    }

    @Override
    public void onEventRun(Event event) throws Exception {
        // Looked up by type on the event; when the caller passed no map, the request goes out with
        // an empty form body.
        HashMap<String, String> params = event.findParam(HashMap.class);
        RequestParams requestParams = new RequestParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestParams.add(entry.getKey(), entry.getValue());
            }
        }

        // An exception from doPost leaves onEventRun before setSuccess, so the event is marked
        // successful only after a reply was parsed.
        JSONObject response = doPost(event, mUrl, requestParams);
        ParseResult result = parseResponse(response);

        // Meta is added before items, and both are added even when they are empty.
        event.addReturnParam(result.meta);
        event.addReturnParam(result.items);
        event.setSuccess(true);
    }

    /** 解析响应为 meta + items */
    static ParseResult parseResponse(JSONObject response) {
        CityStatisticMeta meta = new CityStatisticMeta();
        List<CityStatisticItem> items = new ArrayList<>();

        // A null reply gives switchOn false, no columns and no rows instead of an error.
        if (response == null) {
            return new ParseResult(meta, items);
        }

        meta.switchOn = response.optBoolean("switch_on", false);

        JSONArray typeColumns = response.optJSONArray("type_columns");
        if (typeColumns != null) {
            for (int i = 0; i < typeColumns.length(); i++) {
                JSONObject obj = typeColumns.optJSONObject(i);
                if (obj == null) continue;
                String key = obj.optString("key");
                // optString returns an empty string for a missing key, so entries without a key
                // are dropped and never become count columns.
                if (key.length() == 0) continue;
                CityStatisticMeta.Column column = new CityStatisticMeta.Column();
                column.key = key;
                column.round = obj.optInt("round");
                column.direction = obj.optString("direction");
                column.name = obj.optString("name");
                meta.columns.add(column);
            }
        }

        JSONArray list = response.optJSONArray("list");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.optJSONObject(i);
                if (obj == null) continue;
                CityStatisticItem item = new CityStatisticItem();
                item.city = obj.optString("city");
                item.total = obj.optInt("total");
                // Every row gets an entry for every column, and a count missing from the row reads
                // as 0. For example, columns [late] and row {city:A,total:3} give typeCounts
                // {late=0}.
                for (CityStatisticMeta.Column column : meta.columns) {
                    item.typeCounts.put(column.key, obj.optInt(column.key));
                }
                items.add(item);
            }
        }

        return new ParseResult(meta, items);
    }

    /** 解析结果，包内可见 */
    static final class ParseResult {
        final CityStatisticMeta meta;
        final List<CityStatisticItem> items;

        ParseResult(CityStatisticMeta meta, List<CityStatisticItem> items) {
            this.meta = meta;
            this.items = items;
        }
    }
}

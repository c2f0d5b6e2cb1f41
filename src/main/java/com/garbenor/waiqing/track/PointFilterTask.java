/*
 * Converts a list of track location records to a JSON array and runs a JavaScript filter through
 * the service's jsEvaluator. The returned JSON is parsed back into records and passed to the
 * HandleResult callback, which receives null on a parse failure or a script error.
 */
package com.garbenor.waiqing.track;

import com.evgenii.jsevaluator.interfaces.JsCallback;
import com.garbenor.core.FileLogger;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.track.entity.TrackLocationInfoPO;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PointFilterTask implements Runnable {
    /**
     * Raw list; run casts each element to TrackLocationInfoPO, so an element of another type
     * throws ClassCastException.
     */
    final List lists;
    final TrackService.HandleResult result;
    final TrackService service;

    PointFilterTask(TrackService service, List originHandleLocationInfo, TrackService.HandleResult result) {
        this.service = service;
        this.lists = originHandleLocationInfo;
        this.result = result;
    }

    @Override
    public void run() {
        JSONArray jsonArray = new JSONArray();
        for (TrackLocationInfoPO po : (List<TrackLocationInfoPO>) lists) {
            JSONObject object = JsonParseUtils.itemToJSONObject(po);
            jsonArray.put(object);
        }
        // Strips the tags so the script source can be joined directly with the wrapper function;
        // these patterns contain no regex metacharacters.
        String script = TrackService.getFilterPointJS().replaceAll("<script>", "")
                .replaceAll("</script>", "");
        // The appended handle parses the JSON string, applies the script's filter, and stringifies
        // the result, so only strings cross into and out of JavaScript.
        service.jsEvaluator.callFunction(script + "function handle(dataArr){return JSON.stringify(filter(JSON.parse(dataArr)));}"
            , new JsCallback() {
                        @Override
                        public void onResult(String s) {
                            try {
                                List<TrackLocationInfoPO> extraResult = JsonParseUtils.parseArrays(new JSONArray(s), TrackLocationInfoPO.class);
                                FileLogger.getInstance("Track").log("TrackService 服务端抽稀后：" + extraResult.size());

                                result.onResult(extraResult);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Null tells the caller that filtering failed.
                                result.onResult(null);
                            }
                        }

                        @Override
                        public void onError(String s) {
                            FileLogger.getInstance("Track").log("TrackService 服务端抽稀报错：" + s);
                            result.onResult(null);
                        }
                    }, "handle", jsonArray.toString());
    }
}

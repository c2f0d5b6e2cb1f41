/*
 * Sends one batch of track points through the stored JavaScript filter on whatever thread runs it.
 * Each point is serialized into a JSON array, and a small handle function is appended to the
 * script text. JsEvaluator then runs handle with the array, and FilterPointCallback delivers the
 * parsed result to the HandleResult kept here.
 */
package com.garbenor.waiqing.track;

import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.track.entity.TrackLocationInfoPO;

import java.util.List;

import org.json.JSONArray;

class FilterPointTask implements Runnable {
    final TrackService service;
    final List lists;
    final TrackService.HandleResult result;

    FilterPointTask(TrackService trackService, List lists, TrackService.HandleResult handleResult) {
        service = trackService;
        this.lists = lists;
        this.result = handleResult;
    }

    @Override
    public void run() {
        JSONArray dataArr = new JSONArray();
        // The raw List is cast element by element, so it must hold only TrackLocationInfoPO
        // objects.
        for (TrackLocationInfoPO trackLocationInfoPO : (List<TrackLocationInfoPO>) lists) {
            dataArr.put(JsonParseUtils.itemToJSONObject(trackLocationInfoPO));
        }
        // Script tags are stripped so stored HTML-style script text runs as plain JavaScript. The
        // appended handle parses the array, calls the script's own filter function and stringifies
        // the return value, so the stored script must define filter taking and returning an array.
        service.jsEvaluator.callFunction(TrackService.getFilterPointJS()
                        .replaceAll("<script>", "").replaceAll("</script>", "") +
                        "function handle(dataArr){return JSON.stringify(filter(JSON.parse(dataArr)));}",
                new FilterPointCallback(this),
                "handle",
                dataArr.toString()
        );
    }
}

/*
 * Turns the text returned by the stored point-filter script back into track points for the
 * FilterPointTask that started the script. A JSON array result is parsed into TrackLocationInfoPO
 * objects, its size is logged, and the list goes to the task's HandleResult. A parse failure or a
 * script error passes null instead, so the receiver gets either a list or null.
 */
package com.garbenor.waiqing.track;

import com.evgenii.jsevaluator.interfaces.JsCallback;
import com.garbenor.core.FileLogger;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.track.entity.TrackLocationInfoPO;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class FilterPointCallback implements JsCallback {
    final FilterPointTask task;

    FilterPointCallback(FilterPointTask filterPointTask) {
        task = filterPointTask;
    }

    @Override
    public void onResult(String s) {
        try {
            // The script's handle wrapper returns JSON.stringify of the filtered array. Any text
            // that is not a JSON array throws JSONException and takes the null path below.
            List<TrackLocationInfoPO> list = JsonParseUtils.parseArrays(new JSONArray(s), TrackLocationInfoPO.class);
            FileLogger.getInstance("Track").log("TrackService 服务端抽稀后：" + list.size());
            task.result.onResult(list);
        } catch (JSONException e) {
            e.printStackTrace();
            task.result.onResult(null);
        }
    }

    @Override
    public void onError(String errorMessage) {
        FileLogger.getInstance("Track").log("TrackService 服务端抽稀报错：" + errorMessage);
        // Script errors also end in a null result, so the waiting HandleResult is always called
        // exactly once.
        task.result.onResult(null);
    }
}

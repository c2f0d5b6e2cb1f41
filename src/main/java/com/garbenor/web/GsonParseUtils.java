/*
 * Parses JSON text into a Map through JsonParseUtils, cast unchecked to the caller's type; invalid
 * JSON yields the immutable empty map.
 */
package com.garbenor.web;

import com.garbenor.utils.JsonParseUtils;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GsonParseUtils {

    public static <T extends Map> T parseMap(String json){
        try {
            return (T) JsonParseUtils.safePutJsonObjectToMap(null,new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return (T) Collections.emptyMap();
        }
    }
}

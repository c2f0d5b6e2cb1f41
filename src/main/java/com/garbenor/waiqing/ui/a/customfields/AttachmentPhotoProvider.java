/*
 * Supplies the draft upload manager with the local, not-yet-uploaded paths found in an attachment
 * JSON array stored as a string in fill data, and writes a replacement array back under the same
 * key.
 */
package com.garbenor.waiqing.ui.a.customfields;

import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.ui.a.draft.DraftUploadManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentPhotoProvider implements DraftUploadManager.PhotoProvider {

    @Override
    public List<String> getPhotos(String key, Propertys fillData) {
        List<String> result = new ArrayList<>();
        try {
            String val = fillData.getStringValue(key);
            if(val!=null){
                JSONArray array = new JSONArray(val);
                for(int i = 0;i<array.length();i++){
                    JSONObject obj = array.getJSONObject(i);
                    String url = obj.optString("url");
                    if(url!=null&&!url.startsWith("http")) {//未上传
                        result.add(url);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void setPhotos(String key, Propertys fillData, JSONArray array) {
        // Stored as a string so getPhotos can read it back through getStringValue.
        fillData.put(key,array.toString());
    }
}

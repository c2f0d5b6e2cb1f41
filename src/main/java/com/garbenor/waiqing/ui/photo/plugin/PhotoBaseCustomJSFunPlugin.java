/*
 * Exposes a native method to web pages through the JS bridge that opens a photo detail screen,
 * chosen by the JSON argument.
 */
package com.garbenor.waiqing.ui.photo.plugin;

import android.os.Bundle;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.web.WebNativeMethodAnnotation;
import com.garbenor.core.ToastManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.newphoto.NewPhotoDetailActivity;
import com.garbenor.waiqing.ui.photo.PhotoDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoBaseCustomJSFunPlugin extends BaseCustomJSFunPlugin {

    @WebNativeMethodAnnotation(funName = "xb_wq_activity_photodetail",moduleName = "拍照")
    public void launchPhotoDetailActivity(String arg){
        // The argument must be a JSON object with an id. Malformed JSON or a missing id throws
        // JSONException, which is caught: a params-error toast appears and no screen opens.
        try {
            JSONObject jsonObject = new JSONObject(arg);
            Bundle bundle = new Bundle();
            bundle.putString("id",jsonObject.getString("id"));
            // optString gives an empty string when version is absent, so only the exact value "2"
            // opens the new detail screen. Every other value opens the older one, and each screen
            // gets its own fun_id. For example, {"id":"5","version":"2"} opens
            // NewPhotoDetailActivity with fun_id "114".
            String version = jsonObject.optString("version");
            if(version.equals("2")){
                bundle.putString("fun_id","114");
                SystemUtils.launchActivity(mActivity, NewPhotoDetailActivity.class,bundle);
            }else{
                bundle.putString("fun_id","18");
                SystemUtils.launchActivity(mActivity, PhotoDetailActivity.class,bundle);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastManager.getInstance().show(R.string.web_params_error);
        }
    }
}

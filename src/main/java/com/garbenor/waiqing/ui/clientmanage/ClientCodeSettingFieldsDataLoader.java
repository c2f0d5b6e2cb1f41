/*
 * Decides whether one fill-form field has its client code generated automatically, by requesting
 * the template's client code setting. The template id is sent as templet_id through a SimpleRunner
 * registered under the URL provider's clientCodeSet code. The handler reads
 * data.client_is_auto_code from the reply. Each branch, including a missing template id or a
 * failed or malformed reply, ends in setLoadFieldsDataEnd.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsDataLoader;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Load info setting for distinguish live or full manual
 */
public class ClientCodeSettingFieldsDataLoader extends FieldsDataLoader {
    public ClientCodeSettingFieldsDataLoader(FillActivity activity) {
        super(activity);
    }

    @Override
    public void onLoadFieldsData() {
        String id = "client_code_setting_event";
        // The request is made only when setIdTag(id, true) returns null; any other result skips
        // straight to completion.
        if(mActivity.setIdTag(id,true) == null) {
            String t_id = WUtils.getTemplateId(mActivity);
            if (TextUtils.isEmpty(t_id)) {
                setLoadFieldsDataEnd();
                return;
            }
            HashMap<String,String> params = new HashMap<>();
            params.put("templet_id",t_id);
            // The cast requires the activity's URL provider to be a ClientManageUrlProvider. Its
            // clientCodeSet value serves as both the runner's event code and the handler key.
            String eventCode = ((ClientManageUrlProvider) mActivity.getFunctionConfiguration().getUrlProvider()).clientCodeSet;
            AndroidEventManager.getInstance().registerEventRunner(eventCode,new SimpleRunner(eventCode));
            mActivity.registerActivityEventHandler(eventCode, new BaseActivity.ActivityEventHandler() {
                @Override
                public void onHandleEventEnd(Event event, BaseActivity baseActivity) {
                    if (event.isSuccess()) {
                        try{
                            JSONObject data = event.findReturnParam(JSONObject.class) ;
                            if(data != null){
                                if(data.optBoolean("ok",false)){
                                    JSONObject result = data.optJSONObject("data") ;
                                    if(result != null){
                                        // Only the string "1" means automatic coding; a missing
                                        // key gives an empty string and so counts as manual.
                                        boolean is_live = ("1").equals(result.optString("client_is_auto_code")) ;
                                        // Example: with is_live true, an edited record gets
                                        // setCanFill(false). A new record instead gets
                                        // changeInfoItemLaunchInfo for the field and then
                                        // setIsShow(false).
                                        if(mActivity.isModify()){
                                            mFieldsItem.setCanFill(!is_live);
                                        }else {
                                            if(is_live){
                                                mActivity.changeInfoItemLaunchInfo(mFieldsItem.getId(),true);
                                            }
                                            mFieldsItem.setIsShow(!is_live);
                                        }
                                    }
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                    // Also reached for failed events, so a failed request leaves the field
                    // unchanged but still ends loading.
                    setLoadFieldsDataEnd();
                }
            });

            mActivity.pushEventNoProgress(eventCode,new Object[]{params});
        }else{
            setLoadFieldsDataEnd();
        }
    }
}

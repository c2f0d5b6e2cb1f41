/*
 * Lets a web page open a client visit's native detail screen. The JavaScript side calls
 * xb_wq_activity_clientvisit with a JSON string, which is parsed for visit_id and passed on
 * together with fun_id 8.
 */
package com.garbenor.waiqing.ui.clientvisit.plugin;

import android.os.Bundle;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.web.WebNativeMethodAnnotation;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ToastManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitDetailActivity;
import com.garbenor.waiqing.ui.common_module.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientVisitBaseCustomJSFunPlugin extends BaseCustomJSFunPlugin{
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
	}
	
	@WebNativeMethodAnnotation( funName="xb_wq_activity_clientvisit" , moduleName="客户拜访" )
	public void launchClientVisitRecordActivity(String javaScript){
		try {
			JSONObject jobject = new JSONObject(javaScript);
			Bundle bundle = new Bundle();
			// A missing visit_id or malformed JSON throws JSONException, which ends in the
			// parameter-error toast and opens nothing.
			bundle.putSerializable("id", jobject.getString("visit_id"));
			bundle.putString("fun_id", "8");
			SystemUtils.launchActivity(mActivity, ClientVisitDetailActivity.class, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
			ToastManager.getInstance().show(R.string.web_params_error);
		}
	}
}

package com.garbenor.waiqing.ui.workreport;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.ToastManager;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.loopj.android.http.RequestParams;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reminds a user who has not submitted a work report of the screen's function (the report's type,
 * template and period) through the function's notice url; a reminded user's button then shows
 * "reminded".
 */
public class WorkReportNotifyPlugin extends ActivityPlugin<BaseActivity> implements BaseActivity.ActivityEventHandler {

	private String mNotifyCode;

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mNotifyCode = WorkReportUtils.getNotifyUrl(WUtils.getFunId(activity));
		AndroidEventManager.getInstance().registerEventRunner(mNotifyCode, new NotifyRunner(mNotifyCode));
		activity.registerActivityEventHandlerEx(mNotifyCode, this);
	}

	/**
	 * Sends the reminder to uid for the report of reportType with the template (templateId,
	 * templetName) for the period starting at time.
	 */
	public void handleClick(String uid, String uname, String reportType, String templateId, String templetName, long time)
			throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("uid", uid);
		jo.put("uname", uname);
		jo.put("report_type", reportType);
		jo.put("templet_id", templateId);
		jo.put("templet_name", templetName);
		jo.put("time", time);
		mActivity.pushEvent(mNotifyCode, jo);
	}

	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		JSONObject jo = event.findParam(JSONObject.class);
		if (event.isSuccess() && jo != null) {
			WorkReportUtils.setReminded(jo.optString("uid"), jo.optString("report_type"));
			ToastManager.getInstance(activity).show(R.string.workreport_remind_success);
			if (activity instanceof ListItemActivity) {
				((ListItemActivity<?>) activity).getSetAdapter().notifyDataSetChanged();
			}
		}
	}

	private static class NotifyRunner extends XHttpRunner {

		private final String mUrl;

		NotifyRunner(String url) {
			mUrl = url;
		}

		@Override
		public void onEventRun(Event event) throws Exception {
			JSONObject jo = event.findParam(JSONObject.class);
			RequestParams params = new RequestParams();
			for (Iterator<String> it = jo.keys(); it.hasNext();) {
				String key = it.next();
				params.put(key, jo.optString(key));
			}
			event.addReturnParam(doPost(event, mUrl, params));
			event.setSuccess(true);
		}
	}
}

package com.garbenor.waiqing.locate;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMBasePlugin;
import com.garbenor.im.IMKernel;
import com.garbenor.im.IMNotice;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.waiqing.WQEventCode;

import org.json.JSONObject;

/**
 * Answers a colleague's "locate" notice over IM: "locatestart" when locating begins, then
 * "locatereply" with the fix (IM_SendLocateReply) or "locatefail" (IM_SendLocateFail).
 */
public class LocateIMPlugin extends IMBasePlugin {

	public LocateIMPlugin() {
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.IM_SendLocateReply, new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) throws Exception {
				String uid = (String) event.getParamAtIndex(0);
				XLocation location = (XLocation) event.getParamAtIndex(1);
				JSONObject jo = new JSONObject();
				jo.put("uid", IMKernel.getLocalUser());
				jo.put("lat", location.getLatitude());
				jo.put("lng", location.getLongitude());
				jo.put("acc", (double) location.getAccuracy());
				jo.put("location", XLocationManager.getLocationDesc(location));
				jo.put("location_type", location.getProvider());
				jo.put("time", XApplication.getFixSystemTime() / 1000);
				event.setSuccess(sendNotice(uid, "locatereply", null, jo.toString()));
			}
		});
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.IM_SendLocateFail, new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) throws Exception {
				event.setSuccess(sendNotice((String) event.getParamAtIndex(0), "locatefail", "1", ""));
			}
		});
	}

	public boolean sendLocateStart(IMNotice notice) {
		return sendNotice(notice.mFromId, "locatestart", null, "");
	}

	private boolean sendNotice(String uid, String type, String subtype, String content) {
		StringBuilder sb = new StringBuilder();
		sb.append("<message to=\"").append(escape(uid)).append("\"><event kind=\"notice\" type=\"").append(type).append('"');
		if (subtype != null) {
			sb.append(" subtype=\"").append(subtype).append('"');
		}
		sb.append('>').append(escape(content)).append("</event></message>");
		return sendStanza(sb.toString());
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

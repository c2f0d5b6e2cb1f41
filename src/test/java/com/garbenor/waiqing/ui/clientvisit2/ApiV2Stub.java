package com.garbenor.waiqing.ui.clientvisit2;

import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.HttpCommonParamsIntercepter;
import com.loopj.android.http.RequestParams;

/**
 * Test setting: the app sends its JSON requests (the /api/... endpoints) to the fixed host the
 * code names; this manager, added after the app's own HTTP plugin, points them at the stub server
 * instead, so no test calls that host.
 */
public class ApiV2Stub implements HttpCommonParamsIntercepter {

	private static final String[] HOSTS = {"https://apiv2.service.example", "http://apiv2test.service.example"};

	private final String mBase;

	private ApiV2Stub(String base) {
		mBase = base;
	}

	public static ApiV2Stub use(String base) {
		ApiV2Stub s = new ApiV2Stub(base);
		XApplication.addManager(s);
		return s;
	}

	public void remove() {
		XApplication.removeManager(this);
	}

	@Override
	public String onInterceptAddCommonParams(Event event, String url, RequestParams params) {
		for (String h : HOSTS) {
			if (url.startsWith(h)) {
				return mBase + url.substring(h.length());
			}
		}
		return url;
	}
}

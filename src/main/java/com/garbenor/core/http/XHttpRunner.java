package com.garbenor.core.http;

import android.text.TextUtils;

import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.core.http.impl.AsyncHttpClientHttpProvider;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An event runner that talks to the server. doPost/doGet send the params to the url (a path is
 * put after the server's base url) through the XHttpProvider, and return the response json. A
 * response with a non-zero "errorid" fails with XHttpException(errorid, error); no response fails
 * with the transport's exception. The managers take part: HttpInterceptHandler (may answer
 * itself), HttpCommonParamsIntercepter (common params, url), HttpResultHandler (every response)
 * and HttpResultErrorHandler (every failure). The result json and the request values stay on the
 * event under "http_return_json" and "http_return_map_param".
 */
public abstract class XHttpRunner implements EventManager.OnEventRunner {

	public static final String RETURN_JSON		= "http_return_json";
	public static final String RETURN_MAP_PARAM	= "http_return_map_param";

	private static XHttpProvider sHttpProvider = new AsyncHttpClientHttpProvider();

	/**
	 * The provider doing the network work.
	 */
	public static XHttpProvider getHttpProvider() {
		return sHttpProvider;
	}

	public JSONObject doPost(Event event, String url, RequestParams params) throws Exception {
		return doHttp(event, url, params, true);
	}

	public JSONObject doGet(Event event, String url, RequestParams params) throws Exception {
		return doHttp(event, url, params, false);
	}

	/**
	 * Puts the offset of the page to load ("offset"), when the event carries the pagination of the
	 * page before.
	 */
	protected void addOffset(RequestParams params, Event event) {
		XHttpPagination p = event.findParam(XHttpPagination.class);
		if (p != null && p.getOffset() != null) {
			params.put("offset", p.getOffset());
		}
	}

	protected JSONObject doHttp(Event event, String url, RequestParams params, boolean post) throws Exception {
		if (params == null) {
			params = new RequestParams();
		}
		for (HttpInterceptHandler h : XApplication.getManagers(HttpInterceptHandler.class)) {
			JSONObject jo = h.onInterceptHandleHttp(this, event, url, params);
			if (jo != null) {
				return onHandleResult(event, url, params, jo.toString());
			}
		}
		url = addUrlCommonParams(event, url, params);
		String fixUrl = url.startsWith("http") ? url : XApplication.GetHttpBaseUrl() + url;
		if (XHttpProviderParams.ForceHttp && fixUrl.startsWith("https://")) {
			fixUrl = "http://" + fixUrl.substring("https://".length());
		}
		// A failure of an earlier request of this run is no failure of this one.
		event.setFailException(null);
		XHttpProviderParams pp = new XHttpProviderParams(event, url, fixUrl, params);
		String result = post ? getHttpProvider().post(pp) : getHttpProvider().get(pp);
		JSONObject jo = onHandleResult(event, url, params, result);
		CountDownLatch cdl = event.findParam(CountDownLatch.class);
		if (cdl != null) {
			// the screen's plugins that asked for it finish their part before this event ends
			cdl.await(30, TimeUnit.SECONDS);
		}
		return jo;
	}

	/**
	 * Puts the common params into params (HttpCommonParamsIntercepter) and returns the url they
	 * give.
	 */
	protected String addUrlCommonParams(Event event, String url, RequestParams params) throws Exception {
		for (HttpCommonParamsIntercepter i : XApplication.getManagers(HttpCommonParamsIntercepter.class)) {
			url = i.onInterceptAddCommonParams(event, url, params);
		}
		return url;
	}

	private JSONObject onHandleResult(Event event, String url, RequestParams params, String result) throws Exception {
		event.addMapReturnParam(RETURN_MAP_PARAM, toMap(params));
		JSONObject jo = null;
		Exception error = null;
		if (TextUtils.isEmpty(result)) {
			error = event.getFailException();
			if (error == null) {
				error = new Exception("no response from " + url);
			}
		} else {
			try {
				jo = new JSONObject(result);
			} catch (Exception e) {
				error = event.getFailException() != null ? event.getFailException() : e;
			}
		}
		if (jo != null) {
			event.addMapReturnParam(RETURN_JSON, jo);
			for (HttpResultHandler h : XApplication.getManagers(HttpResultHandler.class)) {
				h.onHandleHttpResult(event, url, params, result, jo);
			}
			if (!checkRequestSuccess(jo)) {
				// the refusal's answer goes back with the failed event (its screen reads the
				// errorid and what the server names with it)
				event.addReturnParam(jo);
				try {
					onHandleXError(jo);
				} catch (Exception e) {
					error = e;
				}
			} else if (event.getFailException() != null) {
				// an http error status whose body is no refusal of the server's
				error = event.getFailException();
			}
		}
		if (error != null) {
			for (HttpResultErrorHandler h : XApplication.getManagers(HttpResultErrorHandler.class)) {
				h.onHandleHttpResultError(event, url, params, result, error);
			}
			throw error;
		}
		return jo;
	}

	/**
	 * Whether the response is no refusal of the server ("errorid" absent or 0); runners that
	 * judge the answer themselves override it.
	 */
	protected boolean checkRequestSuccess(JSONObject json) {
		return json.optInt("errorid", 0) == 0;
	}

	/**
	 * A refusal of the server ("errorid" not 0): fails the request with XHttpException(errorid,
	 * error). A runner that handles a refusal itself overrides this and returns.
	 */
	protected void onHandleXError(JSONObject jo) throws Exception {
		throw new XHttpException(jo.optInt("errorid", 0), jo.optString("error"), jo);
	}

	/**
	 * Keeps the session key a login answer gives (a manager of the app), or null.
	 */
	public interface LoginKeyHandler extends AppBaseListener {
		public void onHandleLoginKey(Event event, JSONObject json);
	}

	protected LoginKeyHandler getLoginKeyHandler() {
		return XApplication.getLastManager(LoginKeyHandler.class);
	}

	/**
	 * Downloads param 0 (url) into param 1 (file path): EventCode.HTTP_Download.
	 */
	public static class DownloadRunner implements EventManager.OnEventRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
			String url = (String) event.getParamAtIndex(0);
			String dest = (String) event.getParamAtIndex(1);
			getHttpProvider().download(event, url, dest);
		}
	}

	/**
	 * The request's text values as a map (RequestParams keeps them in its urlParams fields).
	 */
	@SuppressWarnings("unchecked")
	static HashMap<String, Object> toMap(RequestParams params) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (String name : new String[]{"urlParamsWithObjects", "urlParams"}) {
			try {
				Field f = RequestParams.class.getDeclaredField(name);
				f.setAccessible(true);
				Object o = f.get(params);
				if (o instanceof Map) {
					map.putAll((Map<String, Object>) o);
				}
			} catch (Exception e) {
			}
		}
		return map;
	}
}

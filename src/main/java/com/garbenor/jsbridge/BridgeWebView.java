package com.garbenor.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import com.garbenor.common.web.WebNativeMethodAnnotation;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A web view that the page and the native side call each other through by handler name.
 * <p>
 * The page side: after each page load BridgeWebViewClient injects window.WebViewJavascriptBridge
 * with callHandler(name, data, callback), registerHandler(name, function(data, callback)) and
 * send(data, callback), and fires the document event "WebViewJavascriptBridgeReady". Calls from
 * the page come in through the JavaScript interface {@link #JS_INTERFACE}; calls to the page and
 * replies go out through evaluateJavascript. Data passes as text.
 * <p>
 * A page call whose handler is not registered is answered with code -1 when one of the handle
 * modules (registerHandleModuleName) declares it, naming that module, and else goes to the
 * default handler.
 */
@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
public class BridgeWebView extends WebView implements WebViewJavascriptBridge, IWebView {

	public static final String JS_INTERFACE = "WebViewJavascriptBridgeNative";

	private static final List<String> sHandleModuleNames = new ArrayList<String>();

	private final Map<String, BridgeHandler> mHandlers = new HashMap<String, BridgeHandler>();

	private final Map<String, CallBackFunction> mResponseCallbacks = new HashMap<String, CallBackFunction>();

	private BridgeHandler mDefaultHandler = new DefaultHandler();

	private long mUniqueId;

	/**
	 * Names the class of a JS function module (its methods carry WebNativeMethodAnnotation), so
	 * that a call of one of its functions while it is not registered gets a clear reply.
	 */
	public static void registerHandleModuleName(String className) {
		synchronized (sHandleModuleNames) {
			if (!sHandleModuleNames.contains(className)) {
				sHandleModuleNames.add(className);
			}
		}
	}

	public BridgeWebView(Context context) {
		super(context);
		init();
	}

	public BridgeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		BridgeConstants.load();
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		addJavascriptInterface(new NativeInterface(), JS_INTERFACE);
		setWebViewClient(new BridgeWebViewClient(this));
	}

	public void registerHandler(String handlerName, BridgeHandler handler) {
		if (handler != null) {
			mHandlers.put(handlerName, handler);
		}
	}

	public void unregisterHandler(String handlerName) {
		mHandlers.remove(handlerName);
	}

	public void setDefaultHandler(BridgeHandler handler) {
		mDefaultHandler = handler;
	}

	/**
	 * Calls the page's handler; its reply goes to the callback (may be null).
	 */
	public void callHandler(String handlerName, String data, CallBackFunction callBack) {
		sendToPage(handlerName, data, callBack);
	}

	@Override
	public void send(String data) {
		send(data, null);
	}

	/**
	 * Sends the data to the page's default handler (the one of send on the page side).
	 */
	@Override
	public void send(String data, CallBackFunction responseCallback) {
		sendToPage(null, data, responseCallback);
	}

	private void sendToPage(String handlerName, String data, CallBackFunction callBack) {
		JSONObject message = new JSONObject();
		try {
			if (handlerName != null) {
				message.put("handlerName", handlerName);
			}
			message.put("data", data == null ? "" : data);
			if (callBack != null) {
				String callbackId = "native_cb_" + (++mUniqueId) + "_" + System.currentTimeMillis();
				mResponseCallbacks.put(callbackId, callBack);
				message.put("callbackId", callbackId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		dispatchToPage(message);
	}

	private void dispatchToPage(final JSONObject message) {
		final String script = "javascript:window.WebViewJavascriptBridge && "
				+ "WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(message.toString()) + ");";
		post(new Runnable() {
			@Override
			public void run() {
				evaluateJavascript(script, (ValueCallback<String>) null);
			}
		});
	}

	/**
	 * The script that defines window.WebViewJavascriptBridge on the page.
	 */
	String getBridgeScript() {
		return "(function(){if(window.WebViewJavascriptBridge){return;}"
				+ "var handlers={},callbacks={},uid=0,native=window." + JS_INTERFACE + ";"
				+ "function call(name,data,cb){var id='';if(cb){id='cb_'+(++uid)+'_'+new Date().getTime();callbacks[id]=cb;}"
				+ "native.callNative(name==null?'':name,data==null?'':(typeof data==='string'?data:JSON.stringify(data)),id);}"
				+ "window.WebViewJavascriptBridge={"
				+ "callHandler:function(name,data,cb){call(name,data,cb);},"
				+ "send:function(data,cb){call(null,data,cb);},"
				+ "registerHandler:function(name,fn){handlers[name]=fn;},"
				+ "init:function(fn){handlers['']=fn;},"
				+ "_handleMessageFromNative:function(text){var m=JSON.parse(text);"
				+ "if(m.responseId){var cb=callbacks[m.responseId];if(cb){delete callbacks[m.responseId];cb(m.responseData);}return;}"
				+ "var reply=function(d){if(m.callbackId){native.respond(m.callbackId,d==null?'':(typeof d==='string'?d:JSON.stringify(d)));}};"
				+ "var h=handlers[m.handlerName||''];if(h){h(m.data,reply);}else{reply('');}}};"
				+ "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
				+ "e.bridge=window.WebViewJavascriptBridge;document.dispatchEvent(e);})();";
	}

	void injectBridge() {
		evaluateJavascript(getBridgeScript(), (ValueCallback<String>) null);
	}

	/**
	 * Handles a call from the page on the main thread; the reply goes back to the page callback
	 * named callbackId (none when it is empty).
	 */
	void handleCallFromPage(String handlerName, String data, final String callbackId) {
		CallBackFunction reply = new CallBackFunction() {
			@Override
			public void onCallBack(String responseData) {
				if (callbackId == null || callbackId.length() == 0) {
					return;
				}
				JSONObject message = new JSONObject();
				try {
					message.put("responseId", callbackId);
					message.put("responseData", responseData == null ? "" : responseData);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				dispatchToPage(message);
			}
		};
		BridgeHandler handler = handlerName == null || handlerName.length() == 0 ? null : mHandlers.get(handlerName);
		if (handler != null) {
			handler.handler(data, reply);
			return;
		}
		String module = findModuleName(handlerName);
		if (module != null) {
			reply.onCallBack(BridgeUtil.convertCallback2String(-1, module));
		} else if (mDefaultHandler != null) {
			mDefaultHandler.handler(data, reply);
		}
	}

	/**
	 * The module name (or, without one, the class name) of the handle module that declares the
	 * function; null when none does.
	 */
	static String findModuleName(String funName) {
		if (funName == null || funName.length() == 0) {
			return null;
		}
		List<String> names;
		synchronized (sHandleModuleNames) {
			names = new ArrayList<String>(sHandleModuleNames);
		}
		for (String className : names) {
			try {
				Class<?> cls = Class.forName(className);
				for (Method m : cls.getMethods()) {
					WebNativeMethodAnnotation a = m.getAnnotation(WebNativeMethodAnnotation.class);
					if (a != null && funName.equals(a.funName())) {
						return a.moduleName().length() > 0 ? a.moduleName() : className;
					}
				}
			} catch (Throwable e) {
				// a module whose class is missing declares nothing
			}
		}
		return null;
	}

	private void handleResponseFromPage(String callbackId, String data) {
		CallBackFunction cb = mResponseCallbacks.remove(callbackId);
		if (cb != null) {
			cb.onCallBack(data);
		}
	}

	/**
	 * What the page calls; it runs on a background thread, so the work moves to the main thread.
	 */
	private class NativeInterface {

		@android.webkit.JavascriptInterface
		public void callNative(final String handlerName, final String data, final String callbackId) {
			post(new Runnable() {
				@Override
				public void run() {
					handleCallFromPage(handlerName, data, callbackId);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void respond(final String callbackId, final String data) {
			post(new Runnable() {
				@Override
				public void run() {
					handleResponseFromPage(callbackId, data);
				}
			});
		}
	}
}

package com.garbenor.jsbridge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.robolectric.shadows.ShadowWebView;

/**
 * The stub server's bridge page (/files/bridge.html) run in Rhino against a screen's bridge web
 * view: the page calls one JS-bridge function through the bridge the view puts into it, the call
 * goes to the view's JavaScript interface, and the native answer is run back in the page, which
 * shows it (answer()).
 */
public class BridgePage {

	private static final String SHIM = "var window=this;var calls=[];var listeners={};var out={textContent:null};"
			+ "function URLSearchParams(s){var m={};s.substring(1).split('&').forEach(function(p){var kv=p.split('=');m[kv[0]]=decodeURIComponent(kv[1].replace(/\\+/g,' '));});this.get=function(k){return m[k]==null?null:m[k];};}"
			+ "var document={getElementById:function(){return out;},createEvent:function(){return {initEvent:function(t){this.type=t;}};},"
			+ "addEventListener:function(t,f){listeners[t]=f;},dispatchEvent:function(e){if(listeners[e.type]){listeners[e.type](e);}}};"
			+ "window.WebViewJavascriptBridgeNative={callNative:function(n,d,id){calls.push([n,d,id]);},respond:function(id,d){}};";

	private final ShadowWebView mShadow;
	private final Scriptable mPage;

	/** Opens the page of base (the stub server) calling fn with data in view. */
	public BridgePage(String base, BridgeWebView view, String fn, String data) throws Exception {
		mShadow = shadowOf((android.webkit.WebView) view.getView());
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			mPage = cx.initStandardObjects();
			cx.evaluateString(mPage, SHIM + "var location={search:'?fn=" + fn + "&data=" + URLEncoder.encode(data, "UTF-8") + "'};", "shim", 1, null);
			InputStream is = new URL(base + "/files/bridge.html").openStream();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) > 0) {
				bo.write(buf, 0, n);
			}
			is.close();
			String html = bo.toString("UTF-8");
			cx.evaluateString(mPage, html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>")), "page", 1, null);
			view.injectBridge();
			cx.evaluateString(mPage, mShadow.getLastEvaluatedJavascript(), "bridge", 1, null);
			NativeArray call = (NativeArray) ((List<?>) mPage.get("calls", mPage)).get(0);
			Object iface = mShadow.getJavascriptInterface(BridgeWebView.JS_INTERFACE);
			Method callNative = iface.getClass().getMethod("callNative", String.class, String.class, String.class);
			callNative.setAccessible(true);
			callNative.invoke(iface, Context.toString(call.get(0)), Context.toString(call.get(1)), Context.toString(call.get(2)));
		} finally {
			Context.exit();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the page shows of the native answer; null while none came. */
	public String answer() {
		String js = mShadow.getLastEvaluatedJavascript();
		if (js != null && js.startsWith("javascript:") && js.contains("responseId")) {
			Context cx = Context.enter();
			try {
				cx.setOptimizationLevel(-1);
				cx.evaluateString(mPage, js.substring("javascript:".length()), "answer", 1, null);
			} finally {
				Context.exit();
			}
		}
		Scriptable out = (Scriptable) mPage.get("out", mPage);
		Object text = out.get("textContent", out);
		return text == null ? null : Context.toString(text);
	}
}

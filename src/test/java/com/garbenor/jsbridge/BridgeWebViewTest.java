package com.garbenor.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.garbenor.core.XApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class BridgeWebViewTest {

	/** What a page has of a browser, as far as the bridge and the stub server's bridge page use it. */
	private static final String PAGE_SHIM = "var window=this;var calls=[];var listeners={};var out={textContent:''};"
			+ "var location={search:'?fn=xb_echo&data=%7B%22a%22%3A1%7D'};"
			+ "function URLSearchParams(s){var m={};s.substring(1).split('&').forEach(function(p){var kv=p.split('=');m[kv[0]]=decodeURIComponent(kv[1]);});this.get=function(k){return m[k]==null?null:m[k];};}"
			+ "var document={getElementById:function(){return out;},createEvent:function(){return {initEvent:function(t){this.type=t;}};},"
			+ "addEventListener:function(t,f){listeners[t]=f;},dispatchEvent:function(e){if(listeners[e.type]){listeners[e.type](e);}}};"
			+ "window.WebViewJavascriptBridgeNative={callNative:function(n,d,id){calls.push([n,d,id]);},respond:function(id,d){}};";

	private static byte[] readAll(InputStream is) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = is.read(buf)) > 0) {
			bo.write(buf, 0, n);
		}
		is.close();
		return bo.toByteArray();
	}

	/**
	 * The H5 page (the stub server's bridge page) calls a native function through the bridge
	 * the web view puts into it, and the native answer reaches the page's callback.
	 */
	@Test
	public void aPageCallReachesTheHandlerAndTheAnswerTheCallback() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BridgeWebView view = new BridgeWebView(activity);
		activity.setContentView(view);
		view.registerHandler("xb_echo", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction function) {
				function.onCallBack(BridgeUtil.convertCallback2String(0, data));
			}
		});
		ShadowWebView shadow = shadowOf((android.webkit.WebView) view.getView());
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			Scriptable page = cx.initStandardObjects();
			cx.evaluateString(page, PAGE_SHIM, "shim", 1, null);
			String html = new String(readAll(new URL(StubServer.start(0) + "/files/bridge.html").openStream()), "UTF-8");
			String script = html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>"));
			cx.evaluateString(page, script, "page", 1, null);
			view.injectBridge();
			cx.evaluateString(page, shadow.getLastEvaluatedJavascript(), "bridge", 1, null);

			NativeArray call = (NativeArray) ((List<?>) page.get("calls", page)).get(0);
			assertEquals("xb_echo", Context.toString(call.get(0)));
			Object iface = shadow.getJavascriptInterface(BridgeWebView.JS_INTERFACE);
			Method callNative = iface.getClass().getMethod("callNative", String.class, String.class, String.class);
			callNative.setAccessible(true);
			callNative.invoke(iface, Context.toString(call.get(0)), Context.toString(call.get(1)), Context.toString(call.get(2)));
			shadowOf(Looper.getMainLooper()).idle();
			cx.evaluateString(page, shadow.getLastEvaluatedJavascript().substring("javascript:".length()), "answer", 1, null);
			Scriptable out = (Scriptable) page.get("out", page);
			assertEquals("{\"code\":0,\"data\":\"{\\\"a\\\":1}\"}", Context.toString(out.get("textContent", out)));
		} finally {
			Context.exit();
		}
	}
}

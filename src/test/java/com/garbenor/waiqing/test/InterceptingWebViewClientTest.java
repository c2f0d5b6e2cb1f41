package com.garbenor.waiqing.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.StartTestSupport;
import com.garbenor.waiqing.WQApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = WQApplication.class)
public class InterceptingWebViewClientTest {

	@After
	public void tearDown() {
		IMKernel.getInstance().releaseUserModule();
		StartTestSupport.tearDown();
	}

	private static String read(InputStream is) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = is.read(buf)) > 0) {
			bo.write(buf, 0, n);
		}
		return bo.toString("UTF-8");
	}

	/**
	 * A page's html gets the intercept header in its head; the page's ajax post goes out with
	 * its query, its body and the app's common params (the company) merged.
	 */
	@Test
	public void pageRequestsCarryTheCommonParams() throws Exception {
		String base = StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		IMKernel.getInstance().initialUserModule("10001", false);
		WebView view = new WebView(RuntimeEnvironment.getApplication());
		InterceptingWebViewClient client = new InterceptingWebViewClient(view);

		WebResourceResponse page = client.shouldInterceptRequest(view, base + "/files/bridge.html", null);
		String html = read(page.getData());
		assertEquals("text/html", page.getMimeType());
		assertTrue(html.indexOf("window.interception.customAjax") > html.indexOf("<head>"));
		assertTrue(html.indexOf("window.interception.customAjax") < html.indexOf("<title>"));

		PostInterceptJavascriptInterface js = (PostInterceptJavascriptInterface) shadowOf(view).getJavascriptInterface("interception");
		js.customAjax("POST", "name=x");
		WebResourceResponse echo = client.shouldInterceptRequest(view, base + "/xz/wq_web_h5/echo?a=1", null);
		JSONObject params = new JSONObject(read(echo.getData())).getJSONObject("params");
		assertEquals("1", params.getString("a"));
		assertEquals("x", params.getString("name"));
		assertEquals("1001", params.getString("com_id"));
	}

	/** After the page's ajax post, the page's script (served with no content type) still loads. */
	@Test
	public void aScriptAfterAnAjaxPostLoads() throws Exception {
		String base = StartTestSupport.useStubServer();
		StartTestSupport.agreePrivacyPolicy();
		assertTrue(StartTestSupport.login("admin", "123456").isSuccess());
		IMKernel.getInstance().initialUserModule("10001", false);
		WebView view = new WebView(RuntimeEnvironment.getApplication());
		InterceptingWebViewClient client = new InterceptingWebViewClient(view);
		PostInterceptJavascriptInterface js = (PostInterceptJavascriptInterface) shadowOf(view).getJavascriptInterface("interception");
		js.customAjax("POST", "name=x");
		client.shouldInterceptRequest(view, base + "/xz/wq_web_h5/echo?a=1", null);
		WebResourceResponse script = client.shouldInterceptRequest(view, base + "/files/bridge.html/app.js", null);
		assertTrue(read(script.getData()).contains("<head>"));
	}

	/** A submitted form's fields go out in the post that follows. */
	@Test
	public void aFormPostCarriesItsFields() throws Exception {
		String base = StartTestSupport.useStubServer();
		WebView view = new WebView(RuntimeEnvironment.getApplication());
		InterceptingWebViewClient client = new InterceptingWebViewClient(view);
		PostInterceptJavascriptInterface js = (PostInterceptJavascriptInterface) shadowOf(view).getJavascriptInterface("interception");
		js.customSubmit("{\"name\":\"x\"}", "post", "application/x-www-form-urlencoded");
		WebResourceResponse echo = client.shouldInterceptRequest(view, base + "/xz/wq_web_h5/echo", null);
		assertEquals("x", new JSONObject(read(echo.getData())).getJSONObject("params").getString("name"));
	}

	/** A page's multibyte text comes through whole, however its bytes fall into reads. */
	@Test
	public void aPageKeepsItsMultibyteText() throws Exception {
		String base = StartTestSupport.useStubServer();
		WebView view = new WebView(RuntimeEnvironment.getApplication());
		InterceptingWebViewClient client = new InterceptingWebViewClient(view);
		// the clients file (names in Chinese, over 2k bytes) served as a page
		String url = new JSONObject(read(client.shouldInterceptRequest(view, base + "/xz/offline/downclient", null).getData())).getString("url");
		String page = read(client.shouldInterceptRequest(view, url + ".html", null).getData());
		assertEquals(read(new URL(url).openStream()), page);
	}
}

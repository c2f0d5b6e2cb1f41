/*
 * Runs SimpleRunner against a local HttpServer on a free port. That server answers the path
 * "/refuse" with a JSON body holding errorid, error and id, and echoes any other request body into
 * the "got" field. The base url is pointed at the server before each test, and the server is
 * stopped after. The test checks that an errorid reply fails the event with an XHttpException and
 * that a normal reply is returned as a JSONObject.
 */
package com.garbenor.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleRunner;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class XHttpRunnerTest {

	private HttpServer mServer;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back when setting the base url; backlog 0
		// means the system default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getPath();
			// The body is pasted into the JSON unescaped, which works for plain form text such as
			// "uid=7".
			String answer = path.equals("/refuse")
					? "{\"errorid\":80004,\"error\":\"今天已打过卡\",\"id\":\"c1\"}"
					: "{\"ok\":1,\"got\":\"" + body + "\"}";
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			// The exact byte length is sent as the content length, since the UTF-8 body can be
			// longer in bytes than in characters.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		});
		mServer.start();
		XApplication.SetHttpBaseUrl("http://127.0.0.1:" + mServer.getAddress().getPort());
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	@Test
	public void serverRefusalBecomesXHttpExceptionAndAnswerIsReturned() throws Exception {
		AndroidEventManager em = AndroidEventManager.getInstance();
		// Each runner is registered under the same string it calls, so the event code matches the
		// server path.
		em.registerEventRunner("/refuse", new SimpleRunner("/refuse"));
		em.registerEventRunner("/echo", new SimpleRunner("/echo"));
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("uid", "7");

		// The one-entry map is expected to reach the server as the form body "uid=7", as the echo
		// check below confirms.
		Event refused = em.runEvent("/refuse", values);
		assertFalse(refused.isSuccess());
		assertTrue(refused.getFailException() instanceof XHttpException);
		XHttpException e = (XHttpException) refused.getFailException();
		// The XHttpException carries the numeric errorid, the error text as its message, and the
		// whole reply JSON.
		assertEquals(80004, e.getErrorId());
		assertEquals("今天已打过卡", e.getMessage());
		assertEquals("c1", e.getJSONObjectWrapper().getJSONObject().getString("id"));

		Event ok = em.runEvent("/echo", values);
		assertTrue(ok.isSuccess());
		JSONObject jo = ok.findReturnParam(JSONObject.class);
		assertEquals("uid=7", jo.getString("got"));
		// The reply is also stored under the key "http_return_json", and the map that was sent
		// under "http_return_map_param".
		assertEquals(jo, ok.getMapReturnParam("http_return_json"));
		assertEquals("7", ((HashMap<?, ?>) ok.getMapReturnParam("http_return_map_param")).get("uid"));
	}
}

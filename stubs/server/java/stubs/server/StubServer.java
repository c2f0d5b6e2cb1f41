// Stand-in for the app's back end (the real server can't be had): a small working HTTP server on 127.0.0.1
// (JDK com.sun.net.httpserver + Gson). It takes the app's form-encoded requests (loopj RequestParams: POST form
// fields, multipart, a JSON body or GET query), keeps what is posted in an in-memory Store seeded from
// stubs/server/seed.json, and answers lists, details, approvals and logins from that store.
// Replies follow /work/notes/http-contract.md: failure {"errorid": n, "error": text}, success the payload fields.
// Start it in-process with StubServer.start(port) (0 = any free port; returns the base URL) or alone with main.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class StubServer {

	/** One endpoint: gets the request, returns the reply object or throws ApiError. */
	public interface Handler {
		JsonObject handle(Req r) throws ApiError;
	}

	/** A failure reply: {"errorid": id, "error": message}, plus any fields added with put. */
	public static class ApiError extends Exception {
		final int id;
		final JsonObject reply = new JsonObject();

		public ApiError(int id, String message) {
			super(message);
			this.id = id;
		}

		public ApiError put(String key, String value) {
			reply.addProperty(key, value);
			return this;
		}
	}

	/** One request: its path (lower case, without the base prefix), its parameters and the caller. */
	public static class Req {
		public final String path;
		public final JsonObject params;
		/** Uploaded file parts by parameter name (the parameter itself holds the file name). */
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		/** The base URL the app used, e.g. http://127.0.0.1:port or http://127.0.0.1:port/xz. */
		public final String base;
		final StubServer server;
		String session;

		Req(StubServer server, String path, JsonObject params, String base, String session, Map<String, byte[]> files) {
			this.files.putAll(files);
			this.server = server;
			this.path = path;
			this.params = params;
			this.base = base;
			this.session = session;
		}

		public String str(String key) {
			JsonElement e = params.get(key);
			if (e == null || e.isJsonNull()) {
				return null;
			}
			return e.isJsonPrimitive() ? e.getAsString() : e.toString();
		}

		public String str(String key, String def) {
			String s = str(key);
			return s == null || s.isEmpty() ? def : s;
		}

		public int num(String key, int def) {
			try {
				return Integer.parseInt(str(key, String.valueOf(def)).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public long lng(String key, long def) {
			try {
				return Long.parseLong(str(key, String.valueOf(def)).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public double dbl(String key, double def) {
			try {
				return Double.parseDouble(str(key, String.valueOf(def)).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/**
		 * The logged-in user: by session cookie (or the login's "key" sent back as key/token), else the last login
		 * (of this company), else by a "uid" parameter. A posted "uid" names whom a request is about, not who acts.
		 */
		public JsonObject user() throws ApiError {
			Store s = server.store;
			String comId = str("com_id");
			if (comId != null && !comId.isEmpty() && !comId.equals(StartApi.company(s).get("com_id").getAsString())) {
				throw new ApiError(10003, "企业信息有误，请重新登录");
			}
			String uid = server.sessions.get(session != null ? session : str("key") != null ? str("key") : str("token"));
			if (uid == null) {
				uid = server.lastUid;
			}
			if (uid == null && s.find("users", "uid", str("uid")) != null) {
				uid = str("uid");
			}
			JsonObject u = s.find("users", "uid", uid);
			if (u == null) {
				throw new ApiError(20000, "登录已失效，请重新登录");
			}
			return u;
		}

		public Store store() {
			return server.store;
		}
	}

	private static StubServer instance;

	final Store store;
	final Map<String, Handler> routes = new HashMap<String, Handler>();
	final Map<String, String> sessions = new HashMap<String, String>();
	volatile String lastUid;
	private HttpServer http;
	private String baseUrl;

	StubServer(Store store) {
		this.store = store;
		StartApi.register(this);
		ClientApi.register(this);
		ClientExtraApi.register(this);
		LocateApi.register(this);
		TrackApi.register(this);
		ImApi.register(this);
		WebApi.register(this);
		VisitApi.register(this);
		AttendanceApi.register(this);
		ApprovalApi.register(this);
		RequestApi.register(this);
		WorkReportApi.register(this);
		TaskApi.register(this);
		ReportApi.register(this);
		PatrolApi.register(this);
		OfflineApi.register(this);
		FormsApi.register(this);
		SettingsApi.register(this);
		FaceApi.register(this);
	}

	/** Starts the server on 127.0.0.1 (port 0 = any free port) and returns its base URL. */
	public static synchronized String start(int port) throws Exception {
		if (instance == null) {
			StubServer s = new StubServer(Store.load());
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.http.createContext("/", s::serve);
			s.http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			s.http.start();
			s.baseUrl = "http://127.0.0.1:" + s.http.getAddress().getPort();
			instance = s;
		}
		return instance.baseUrl;
	}

	public static synchronized void stop() {
		if (instance != null) {
			instance.http.stop(0);
			instance = null;
			ImApi.reset();
		}
	}

	public static StubServer get() {
		return instance;
	}

	public String baseUrl() {
		return baseUrl;
	}

	/** Adds or replaces the answer for a path (e.g. "/client/clientele/add"); other areas extend the server this way. */
	public void route(String path, Handler h) {
		routes.put(path.toLowerCase(), h);
	}

	public Store store() {
		return store;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		System.out.println("stub server: " + start(port));
		Thread.currentThread().join();
	}

	private void serve(HttpExchange ex) {
		JsonObject reply;
		String session = null;
		try {
			String raw = ex.getRequestURI().getRawPath();
			JsonObject params = new JsonObject();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			readBody(ex, params, files);
			if (raw.contains("/files/") && "GET".equals(ex.getRequestMethod())) {
				sendFile(ex, raw.substring(raw.indexOf("/files/") + 7));
				return;
			}
			if (WebApi.isPage(raw)) {
				sendFile(ex, "bridge.html");
				return;
			}
			// the H5 host (waiqing.h5) serves its one-page app, the bridge page, at each of its paths (its answers aside)
			if (raw.startsWith("/wq_web_h5/") && "GET".equals(ex.getRequestMethod()) && !routes.containsKey(raw.toLowerCase())) {
				sendFile(ex, "bridge.html");
				return;
			}
			session = cookie(ex.getRequestHeaders().getFirst("Cookie"));
			String path = raw.toLowerCase();
			if (path.length() > 1 && path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			Handler h = routes.get(path);
			String prefix = "";
			if (h == null && path.indexOf('/', 1) > 0) {
				// the base URL may carry a first segment (e.g. /xz or /app): try without it
				String rest = path.substring(path.indexOf('/', 1));
				if (routes.containsKey(rest) || Crud.verbOf(rest) != null && rest.indexOf('/', 1) > 0) {
					prefix = raw.substring(0, path.indexOf('/', 1));
					path = rest;
					h = routes.get(rest);
				}
			}
			Req r = new Req(this, path, params, baseUrl + prefix, session, files);
			if (h == null) {
				h = Crud.generic(path);
			}
			if (h == null) {
				throw new ApiError(40400, "接口不存在：" + path);
			}
			synchronized (store) {
				reply = h.handle(r);
			}
			session = r.session;
		} catch (ApiError e) {
			reply = e.reply;
			reply.addProperty("errorid", e.id);
			reply.addProperty("error", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = new JsonObject();
			reply.addProperty("errorid", 50000);
			reply.addProperty("error", "服务器错误");
		}
		try {
			byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			if (session != null) {
				ex.getResponseHeaders().add("Set-Cookie", "WQSID=" + session + "; Path=/");
			}
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/** Starts a session for the user and returns its token. */
	String login(Req r, String uid) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, uid);
		r.session = token;
		lastUid = uid;
		return token;
	}

	void logout(Req r) {
		String uid = sessions.remove(r.session);
		if (uid == null || uid.equals(lastUid)) {
			lastUid = null;
		}
		r.session = null;
	}

	private static String cookie(String header) {
		if (header != null) {
			for (String part : header.split(";")) {
				String p = part.trim();
				if (p.startsWith("WQSID=")) {
					return p.substring(6);
				}
			}
		}
		return null;
	}

	/** Sends an uploaded file (see StartApi's /common/upfile/index), or 404. */
	private void sendFile(HttpExchange ex, String id) throws Exception {
		byte[] data;
		synchronized (store) {
			data = store.files.get(id.contains("/") ? id.substring(0, id.indexOf('/')) : id);
		}
		if (data == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			if (id.endsWith(".html")) {
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			}
			ex.sendResponseHeaders(200, data.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(data);
			}
		}
		ex.close();
	}

	private static void readBody(HttpExchange ex, JsonObject params, Map<String, byte[]> files) throws Exception {
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				bo.write(buf, 0, n);
			}
			body = bo.toByteArray();
		}
		if (body.length == 0) {
			return;
		}
		String rawType = ex.getRequestHeaders().getFirst("Content-Type");
		String type = rawType == null ? "" : rawType.toLowerCase();
		if (type.contains("json")) {
			JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
			if (e.isJsonObject()) {
				for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
					// a value that RequestParams.add made a list of one comes as the list's text, "[value]"
					JsonElement v = f.getValue();
					if (v.isJsonPrimitive() && v.getAsString().matches("\\[[^\\[\\]{},\"]+\\]")) {
						String t = v.getAsString();
						v = new com.google.gson.JsonPrimitive(t.substring(1, t.length() - 1));
					}
					params.add(f.getKey(), v);
				}
			}
		} else if (type.startsWith("multipart/")) {
			// the boundary is matched as sent (its case kept)
			parseMultipart(body, rawType.substring(type.indexOf("boundary=") + 9).replace("\"", ""), params, files);
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), params);
		}
	}

	/** RequestParams.add sends a value as key[] (a list of one): it is taken under the plain key. */
	private static String plain(String key) {
		return key.endsWith("[]") ? key.substring(0, key.length() - 2) : key;
	}

	private static void parseForm(String s, JsonObject params) throws Exception {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
			String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
			if (!k.isEmpty()) {
				params.addProperty(plain(k), v);
			}
		}
	}

	/** Text parts become parameters; a file part gives its file name as the parameter and its bytes to files. */
	private static void parseMultipart(byte[] body, String boundary, JsonObject params, Map<String, byte[]> files) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + boundary)) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) {
				continue;
			}
			String headers = part.substring(0, head);
			String value = part.substring(head + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			String name = attr(headers, "name");
			String file = attr(headers, "filename");
			if (name != null) {
				String v = file != null ? file : value;
				params.addProperty(plain(name), new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				if (file != null) {
					files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
				}
			}
		}
	}

	private static String attr(String headers, String key) {
		int i = headers.indexOf(" " + key + "=\"");
		if (i < 0) {
			i = headers.indexOf(";" + key + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int start = i + key.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}
}

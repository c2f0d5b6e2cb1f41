// Stand-in for the app's back end and its H5 host: the web container's config and one small H5 page
// that calls a JS-bridge function and shows the native answer (the real H5 pages are outside the app).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

class WebApi {

	/** Served at <base>/files/bridge.html; ?fn=xb_...&data={...} names the bridge function and its argument. */
	static final String BRIDGE_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>bridge</title></head><body>"
			+ "<div id=\"out\"></div><script>"
			+ "function run(b){var q=new URLSearchParams(location.search);"
			+ "b.callHandler(q.get('fn')||'printLog',q.get('data')||'{}',function(r){document.getElementById('out').textContent=r;});}"
			+ "if(window.WebViewJavascriptBridge){run(window.WebViewJavascriptBridge);}"
			+ "else{document.addEventListener('WebViewJavascriptBridgeReady',function(e){run(e.bridge);});}"
			+ "</script></body></html>";

	/** The pages of the company's web server that the app opens (analysis charts...), answered with the bridge page. */
	static final String[] PAGES = {"/web/chart/patrol", "/web/chart/patrolProgress", "/web/tab/clianalyzee",
			"/web/chart/cliBusiness", "/web/chart/agencyBusiness", "/web/page/StaffMileage"};

	/** Whether a GET of raw (with or without the base URL's first segment) asks for one of PAGES. */
	static boolean isPage(String raw) {
		String rest = raw.indexOf('/', 1) > 0 ? raw.substring(raw.indexOf('/', 1)) : raw;
		for (String p : PAGES) {
			if (raw.equalsIgnoreCase(p) || rest.equalsIgnoreCase(p)) {
				return true;
			}
		}
		return false;
	}
	/** The company's privacy page (the login's private_url): ?type=1 the privacy policy, ?type=2 the user agreement. */
	static final String PRIVACY_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>隐私政策</title></head><body>"
			+ "<h3 id=\"t\">隐私政策</h3><p>测试公司外勤收集您的账号、位置与拍照信息，仅用于考勤、拜访与轨迹等外勤工作。</p>"
			+ "<script>if(new URLSearchParams(location.search).get('type')=='2'){document.getElementById('t').textContent='用户协议';"
			+ "document.title='用户协议';}</script></body></html>";

	static void register(StubServer s) {
		s.store().files.put("bridge.html", BRIDGE_PAGE.getBytes(StandardCharsets.UTF_8));
		s.store().files.put("privacy.html", PRIVACY_PAGE.getBytes(StandardCharsets.UTF_8));
		// an H5 page's own request (query and posted form), answered with the values it carried
		s.route("/wq_web_h5/echo", r -> {
			JsonObject reply = new JsonObject();
			reply.add("params", r.params.deepCopy());
			return reply;
		});
		// the H5 pages' OCR (Baidu's, through the server) is a stand-in: the words kept for the uploaded picture
		// ("ocr_words" by img_url, or by the file name of a picture uploaded here), for the recognition asked (type)
		s.route("/api/external/baiducloud/read", r -> {
			r.user();
			String url = r.str("img", "");
			JsonObject found = r.store().find("ocr_words", "img_url", url);
			if (found == null) {
				found = r.store().find("ocr_words", "file", url.substring(url.lastIndexOf('/') + 1));
			}
			JsonArray words = new JsonArray();
			if (found != null) {
				for (int i = 0; i < found.getAsJsonArray("words").size(); i++) {
					JsonObject w = new JsonObject();
					w.add("words", found.getAsJsonArray("words").get(i));
					words.add(w);
				}
			}
			JsonObject reply = new JsonObject();
			reply.addProperty("type", r.str("type", "1"));
			reply.add("words_result", words);
			reply.addProperty("words_result_num", words.size());
			return reply;
		});
		// XWebViewActivity reads "list": [{"name", "conf"}]; case_url is the H5 home of the case pages
		s.route("/cases/base/getAppConf", r -> {
			JsonArray list = new JsonArray();
			JsonObject caseUrl = new JsonObject();
			caseUrl.addProperty("name", "case_url");
			caseUrl.addProperty("conf", r.base + "/files/bridge.html");
			list.add(caseUrl);
			JsonObject reply = new JsonObject();
			reply.add("list", list);
			return reply;
		});
	}
}

/*
 * Lets WebView resource loads be fetched in Java through HttpURLConnection, so that form and ajax
 * submissions reported from page script can be replayed with their parameters. The JavaScript
 * interface registered in the constructor hands pending submissions to nextMessageIsFormRequest or
 * nextMessageIsAjaxRequest. shouldInterceptRequest takes and clears them under the object's lock,
 * then runs the static event runner to merge them with the query and common parameters. It then
 * issues a GET or POST and wraps the response stream. Navigating to an http URL discards anything
 * still pending.
 */
package com.garbenor.waiqing.test;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.XHttpRunner;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

public class InterceptingWebViewClient implements WebTrafficIntercepter {
	
	/**
	 * Key shared by the static registration and the runEvent call; both must use the same string.
	 */
	private static String webResourceParamsCode = "WebResourceParamsAdd";
	// Merges body, form (json) and query parameters with the common params; returns the base url and the encoded params.
	private static XHttpRunner webResourceParamsRunner = new XHttpRunner() {
		
		// Reads index 0 as the url, 1 as the ajax body and 2 as the form JSON, each possibly null.
		// It adds parameters in the order body, form, query, then common ones, and returns the url
		// without its query followed by the encoded parameters.
		@SuppressWarnings("deprecation")
		@Override
		public void onEventRun(Event event) throws Exception {
			
			String url = event.findParam(String.class);
			String body = (String) event.getParamAtIndex(1);
			String form = (String) event.getParamAtIndex(2);
			URI uri = new URI(url);
			List<NameValuePair> list = URLEncodedUtils.parse(uri,"utf-8");
			RequestParams rp = new RequestParams();
			
			if(!TextUtils.isEmpty(body)) {
				String[] bodyArray = body.split("&");
				if(bodyArray != null) {
					for(String keyValue : bodyArray) {
						// Splits on the first '=' only, so "a=b=c" gives key "a" and value "b=c";
						// pieces without '=' are dropped.
						String[] kv = keyValue.split("=", 2);
						if(kv != null && kv.length > 1) {
							rp.add(URLDecoder.decode(kv[0].trim(), "UTF-8"), URLDecoder.decode(kv[1].trim(), "UTF-8"));
						}
					}
				}
			}
			
			if(!TextUtils.isEmpty(form)) {
				// A form string that is not a JSON object throws out of onEventRun; each value is
				// read as a string.
				JSONObject jo = new JSONObject(form);
				for(Iterator<String> it = jo.keys(); it.hasNext();) {
					String key = it.next();
					rp.add(key, jo.getString(key));
				}
			}
			
			for(NameValuePair nv : list) {
				rp.add(nv.getName(), nv.getValue());
			}
			
			addUrlCommonParams(event, url, rp);
			
			int index = url.indexOf("?");
			if(index > 0) {
				url = url.substring(0, index);
			}
			event.addReturnParam(url);
			event.addReturnParam(URLEncodedUtils.format(rp.getParamsList(), "UTF-8"));
			event.setSuccess(true);
		}
	};
	
	/**
	 * Pending submissions set by the JavaScript interface; each is used by at most one intercepted
	 * request.
	 */
	private PostInterceptJavascriptInterface mJSSubmitIntercept = null;
	private PostInterceptJavascriptInterface.FormRequestContents mNextFormRequestContents = null;
	private PostInterceptJavascriptInterface.AjaxRequestContents mNextAjaxRequestContents = null;

	
	public InterceptingWebViewClient(WebView webview) {
		// attach JavaScript -> Java interface.
		mJSSubmitIntercept = new PostInterceptJavascriptInterface(this);
		// Page script reaches the interface under the name "interception".
		webview.addJavascriptInterface(mJSSubmitIntercept, "interception");		
	}
	
	static {
		// Runs once when the class loads, so the runner exists before any instance intercepts a
		// request.
		AndroidEventManager.getInstance().registerEventRunner(webResourceParamsCode, webResourceParamsRunner);
	}

	@Override
	public synchronized void shouldOverrideUrlLoading(WebView view, String url) {
		// Only http and https navigations clear pending submissions; other schemes keep them.
		if (url.startsWith("http")) {
			mNextFormRequestContents = null;
			mNextAjaxRequestContents = null;
		}
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view,String url,String params) {
		
		HttpURLConnection connection;
		
		try {
			String body = null;
			boolean post = false;
			
			if(TextUtils.isEmpty(params)) {
				// The suffix test is case-sensitive, so ".js", ".png", ".jpg" and ".css" resources
				// are fetched unchanged with GET.
				if(!url.endsWith(".js") && !url.endsWith(".png") && !url.endsWith(".jpg") && !url.endsWith(".css")) {
					PostInterceptJavascriptInterface.AjaxRequestContents ajax;
					PostInterceptJavascriptInterface.FormRequestContents form;
					// Reading and clearing in one lock keeps a submission from applying to two
					// requests.
					synchronized (this) {
						ajax = mNextAjaxRequestContents;
						form = mNextFormRequestContents;
						post = isPOST();
						mNextFormRequestContents = null;
						mNextAjaxRequestContents = null;
					}
					Event event = AndroidEventManager.getInstance().runEvent(webResourceParamsCode, url,ajax == null?null:ajax.body,form == null?null:form.json);
					url = event.findReturnParam(String.class);
					body = (String) event.getReturnParamAtIndex(1);
					if(!post) {
						url += "?" + body;
					}
				}
			}
			
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			
			// The cast is valid only for https URLs. A default TLS context is used, and a wrapped
			// factory is first unwrapped to its mWrapper. On failure the stack trace is printed
			// and the connection keeps its default factory.
			if(url.startsWith("https")) {
				HttpsURLConnection sUrlConnection = (HttpsURLConnection) connection;
				try {  
	                SSLContext sslContext = SSLContext.getInstance("TLS");  
	                sslContext.init(null, null, null);  
	                SSLSocketFactory sSLSocketFactory = sslContext.getSocketFactory();
	                
                	if(sSLSocketFactory instanceof SSLSocketFactoryWrapper) {
                		sSLSocketFactory = ((SSLSocketFactoryWrapper)sSLSocketFactory).mWrapper;
                	}
	                sUrlConnection.setSSLSocketFactory(new WebSSLSocketFactory(sSLSocketFactory));
	            } catch (Exception e) {  
	                e.printStackTrace();  
	            }
				
			}
			
			if(TextUtils.isEmpty(params)) {
				connection.setRequestMethod(post?"POST":"GET");
				if(post) {
					connection.setDoOutput(true);
					OutputStream os = connection.getOutputStream();
					// getBytes uses the platform default charset.
					os.write(body.getBytes());
					os.close();
				}
			}else {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				OutputStream os = connection.getOutputStream();
				os.write(params.getBytes());
				os.close();
			}
			
			String responseHeaderType = connection.getContentType();
			if(responseHeaderType == null) {
				responseHeaderType = getType(Uri.parse(url));
			}
			String responseHeaderCharset = null;
			// "text/html; charset=gbk" gives type "text/html" and charset "gbk"; only the second
			// segment is searched.
			if(responseHeaderType.contains(";")) {
				String[] array = responseHeaderType.split(";");
				if(array != null) {
					responseHeaderType = array[0];
					if(array.length > 1) {
						int charsetIndex = array[1].indexOf("charset=");
						if(charsetIndex >= 0) {
							responseHeaderCharset = array[1].substring(charsetIndex + "charset=".length());
						}
					}
				}
			}
			if(TextUtils.isEmpty(responseHeaderCharset)){
				String contentEncoding = connection.getContentEncoding();
				// Content-Encoding is used as the charset only if it looks like a charset name and
				// Charset reports it supported.
				if(contentEncoding != null && contentEncoding.matches("\\w[\\w.:+-]*") && Charset.isSupported(contentEncoding)) {
					responseHeaderCharset = contentEncoding;
				}
			}
			if(TextUtils.isEmpty(responseHeaderCharset)) {
				responseHeaderCharset = "UTF-8";
			}
			
			InputStream is = connection.getInputStream();
			// Only an exact "text/html" type is passed through enableIntercept.
			if(responseHeaderType.equals("text/html")) {
				is = PostInterceptJavascriptInterface.enableIntercept(is);
			}
			return new WebResourceResponse(responseHeaderType, responseHeaderCharset,is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure returns null after printing the stack trace.
		return null;	
	}
	
	/**
	 * Callers must hold the lock. A pending form always means POST; an ajax request does only when
	 * its method is "post" in any case.
	 */
	private boolean isPOST() {
		return mNextFormRequestContents != null || (mNextAjaxRequestContents != null && "post".equals(mNextAjaxRequestContents.method.toLowerCase(Locale.getDefault())));
	}
	
	public String getType(Uri uri) {
		String type = XApplication.getApplication().getContentResolver().getType(uri);
		return type != null?type:"*/*";
	}
	
	/**
	 * A later call replaces an earlier pending form that no request has consumed yet.
	 */
	public synchronized void nextMessageIsFormRequest(PostInterceptJavascriptInterface.FormRequestContents contents) {
		mNextFormRequestContents = contents;
	}
	
	public synchronized void nextMessageIsAjaxRequest(PostInterceptJavascriptInterface.AjaxRequestContents contents){
		mNextAjaxRequestContents = contents;
	}
	
}

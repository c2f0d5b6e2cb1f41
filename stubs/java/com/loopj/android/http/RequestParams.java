// Replacement of com.loopj.android.http.RequestParams (android-async-http 1.4.6 is served, but its
// RequestParams, like 1.4.8's, lacks two members the app calls: getUrlParams(key) and
// useJsonStreamer(); javap of both jars shows only the protected field useJsonStreamer), and the
// app reads getParamsList() (protected there) from its own packages. Same API and fields as the
// served class, written from its callers; the served AsyncHttpClient,
// SimpleMultipartEntity and JsonStreamerEntity of the jar do the sending.
package com.loopj.android.http;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The parameters of a request: texts, objects (maps, lists, sets, as key[sub]/key[]), files and
 * streams. Sent as a url-encoded form, a multipart form when files or streams are in it, or a
 * JSON body (useJsonStreamer).
 */
public class RequestParams implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
	public static final String APPLICATION_JSON = "application/json";

	protected boolean isRepeatable;
	protected boolean useJsonStreamer;
	protected boolean autoCloseInputStreams;
	protected final ConcurrentHashMap<String, String> urlParams = new ConcurrentHashMap<String, String>();
	protected final ConcurrentHashMap<String, StreamWrapper> streamParams = new ConcurrentHashMap<String, StreamWrapper>();
	protected final ConcurrentHashMap<String, FileWrapper> fileParams = new ConcurrentHashMap<String, FileWrapper>();
	protected final ConcurrentHashMap<String, Object> urlParamsWithObjects = new ConcurrentHashMap<String, Object>();
	protected String contentEncoding = "UTF-8";

	public RequestParams() {
	}

	public RequestParams(Map<String, String> source) {
		if (source != null) {
			for (Map.Entry<String, String> e : source.entrySet()) {
				put(e.getKey(), e.getValue());
			}
		}
	}

	public RequestParams(String key, String value) {
		put(key, value);
	}

	/**
	 * Pairs of key, value.
	 */
	public RequestParams(Object... keysAndValues) {
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("keys and values must be in pairs");
		}
		for (int i = 0; i < keysAndValues.length; i += 2) {
			put(String.valueOf(keysAndValues[i]), String.valueOf(keysAndValues[i + 1]));
		}
	}

	public void setContentEncoding(String encoding) {
		contentEncoding = encoding == null ? "UTF-8" : encoding;
	}

	public void put(String key, String value) {
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	public void put(String key, File file) throws FileNotFoundException {
		put(key, file, null, null);
	}

	public void put(String key, String customFileName, File file) throws FileNotFoundException {
		put(key, file, null, customFileName);
	}

	public void put(String key, File file, String contentType) throws FileNotFoundException {
		put(key, file, contentType, null);
	}

	public void put(String key, File file, String contentType, String customFileName) throws FileNotFoundException {
		if (file == null || !file.exists()) {
			throw new FileNotFoundException();
		}
		if (key != null) {
			fileParams.put(key, new FileWrapper(file, contentType, customFileName));
		}
	}

	public void put(String key, InputStream stream) {
		put(key, stream, null);
	}

	public void put(String key, InputStream stream, String name) {
		put(key, stream, name, null);
	}

	public void put(String key, InputStream stream, String name, String contentType) {
		put(key, stream, name, contentType, autoCloseInputStreams);
	}

	public void put(String key, InputStream stream, String name, String contentType, boolean autoClose) {
		if (key != null && stream != null) {
			streamParams.put(key, new StreamWrapper(stream, name, contentType, autoClose));
		}
	}

	public void put(String key, Object value) {
		if (key != null && value != null) {
			urlParamsWithObjects.put(key, value);
		}
	}

	public void put(String key, int value) {
		put(key, String.valueOf(value));
	}

	public void put(String key, long value) {
		put(key, String.valueOf(value));
	}

	/**
	 * Adds a value to the values under key (sent as key=value for each).
	 */
	@SuppressWarnings("unchecked")
	public void add(String key, String value) {
		if (key == null || value == null) {
			return;
		}
		Object params = urlParamsWithObjects.get(key);
		if (params == null) {
			params = new HashSet<Object>();
			urlParamsWithObjects.put(key, params);
		}
		if (params instanceof List) {
			((List<Object>) params).add(value);
		} else if (params instanceof Set) {
			((Set<Object>) params).add(value);
		}
	}

	public void remove(String key) {
		urlParams.remove(key);
		streamParams.remove(key);
		fileParams.remove(key);
		urlParamsWithObjects.remove(key);
	}

	public boolean has(String key) {
		return urlParams.get(key) != null || streamParams.get(key) != null || fileParams.get(key) != null
				|| urlParamsWithObjects.get(key) != null;
	}

	/**
	 * The text value under key (one put or added), or null.
	 */
	public String getUrlParams(String key) {
		String value = urlParams.get(key);
		if (value != null) {
			return value;
		}
		Object o = urlParamsWithObjects.get(key);
		if (o instanceof Set && ((Set<?>) o).size() == 1) {
			o = ((Set<?>) o).iterator().next();
		}
		return o == null || o instanceof List || o instanceof Map || o instanceof Set ? null : String.valueOf(o);
	}

	public boolean useJsonStreamer() {
		return useJsonStreamer;
	}

	public void setHttpEntityIsRepeatable(boolean repeatable) {
		isRepeatable = repeatable;
	}

	public void setUseJsonStreamer(boolean use) {
		useJsonStreamer = use;
	}

	public void setAutoCloseInputStreams(boolean close) {
		autoCloseInputStreams = close;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (BasicNameValuePair p : getParamsList()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(p.getName()).append("=").append(p.getValue());
		}
		for (String key : streamParams.keySet()) {
			sb.append(sb.length() > 0 ? "&" : "").append(key).append("=STREAM");
		}
		for (String key : fileParams.keySet()) {
			sb.append(sb.length() > 0 ? "&" : "").append(key).append("=FILE");
		}
		return sb.toString();
	}

	public HttpEntity getEntity(ResponseHandlerInterface progressHandler) throws IOException {
		if (useJsonStreamer) {
			JsonStreamerEntity entity = new JsonStreamerEntity(progressHandler, !fileParams.isEmpty() || !streamParams.isEmpty());
			for (Map.Entry<String, String> e : urlParams.entrySet()) {
				entity.addPart(e.getKey(), e.getValue());
			}
			for (Map.Entry<String, Object> e : urlParamsWithObjects.entrySet()) {
				entity.addPart(e.getKey(), e.getValue());
			}
			for (Map.Entry<String, FileWrapper> e : fileParams.entrySet()) {
				entity.addPart(e.getKey(), e.getValue());
			}
			for (Map.Entry<String, StreamWrapper> e : streamParams.entrySet()) {
				if (e.getValue().inputStream != null) {
					entity.addPart(e.getKey(), e.getValue());
				}
			}
			// the jar's JsonStreamerEntity escapes every name and text in one static StringBuilder: one body at a time
			return new HttpEntityWrapper(entity) {
				@Override
				public void writeTo(OutputStream out) throws IOException {
					synchronized (JsonStreamerEntity.class) {
						super.writeTo(out);
					}
				}
			};
		}
		if (streamParams.isEmpty() && fileParams.isEmpty()) {
			return new UrlEncodedFormEntity(getParamsList(), contentEncoding);
		}
		SimpleMultipartEntity entity = new SimpleMultipartEntity(progressHandler);
		entity.setIsRepeatable(isRepeatable);
		for (BasicNameValuePair p : getParamsList()) {
			entity.addPartWithCharset(p.getName(), p.getValue(), contentEncoding);
		}
		for (Map.Entry<String, StreamWrapper> e : streamParams.entrySet()) {
			StreamWrapper s = e.getValue();
			if (s.inputStream != null) {
				entity.addPart(e.getKey(), s.name, s.inputStream, s.contentType);
			}
		}
		for (Map.Entry<String, FileWrapper> e : fileParams.entrySet()) {
			FileWrapper f = e.getValue();
			entity.addPart(e.getKey(), f.file, f.contentType, f.customFileName);
		}
		return entity;
	}

	public List<BasicNameValuePair> getParamsList() {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		for (Map.Entry<String, String> e : urlParams.entrySet()) {
			list.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		for (Map.Entry<String, Object> e : urlParamsWithObjects.entrySet()) {
			flatten(e.getKey(), e.getValue(), list);
		}
		return list;
	}

	private static void flatten(String key, Object value, List<BasicNameValuePair> out) {
		if (value instanceof Map) {
			List<Object> keys = new ArrayList<Object>(((Map<?, ?>) value).keySet());
			for (Object k : keys) {
				Object v = ((Map<?, ?>) value).get(k);
				if (v != null) {
					flatten(key + "[" + k + "]", v, out);
				}
			}
		} else if (value instanceof List) {
			for (Object v : (List<?>) value) {
				flatten(key + "[]", v, out);
			}
		} else if (value instanceof Set) {
			for (Object v : (Set<?>) value) {
				flatten(key, v, out);
			}
		} else if (value instanceof Object[]) {
			for (Object v : (Object[]) value) {
				flatten(key + "[]", v, out);
			}
		} else if (value != null) {
			out.add(new BasicNameValuePair(key, String.valueOf(value)));
		}
	}

	protected String getParamString() {
		return URLEncodedUtils.format(getParamsList(), contentEncoding);
	}

	public static class FileWrapper {
		public final File file;
		public final String contentType;
		public final String customFileName;

		public FileWrapper(File file, String contentType, String customFileName) {
			this.file = file;
			this.contentType = contentType;
			this.customFileName = customFileName;
		}
	}

	public static class StreamWrapper {
		public final InputStream inputStream;
		public final String name;
		public final String contentType;
		public final boolean autoClose;

		public StreamWrapper(InputStream inputStream, String name, String contentType, boolean autoClose) {
			this.inputStream = inputStream;
			this.name = name;
			this.contentType = contentType;
			this.autoClose = autoClose;
		}

		static StreamWrapper newInstance(InputStream inputStream, String name, String contentType, boolean autoClose) {
			return new StreamWrapper(inputStream, name, contentType == null ? APPLICATION_OCTET_STREAM : contentType, autoClose);
		}
	}
}

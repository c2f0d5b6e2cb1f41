/*
 * Stand-in for the old Aliyun OSS Android SDK (com.aliyun.android.oss), an outside storage service
 * that cannot be reached here: a task builds its storage request as the SDK would, and execute()
 * answers it from a folder on this machine instead of the service. The folder is the system
 * property "oss.store.dir", else "oss" in the temporary folder; an object is the file
 * bucket/objectKey in it. GET gives the file (404 NoSuchKey when absent), PUT stores the request's
 * body and gives its MD5 as the ETag. A task without its access id and key is refused.
 */
package com.aliyun.android.oss.task;

import com.aliyun.android.oss.OSSException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class Task {

	public static final String STORE_DIR_PROPERTY = "oss.store.dir";

	private final String mBucketName;
	private final String mObjectKey;
	private String mAccessId;
	private String mAccessKey;
	private String mEndPoint = "https://oss-cn-hangzhou.aliyuncs.com";
	private String mHost;

	protected Task(String bucketName, String objectKey) {
		mBucketName = bucketName;
		mObjectKey = objectKey;
		mHost = bucketName + ".oss-cn-hangzhou.aliyuncs.com";
	}

	public String getBucketName() {
		return mBucketName;
	}

	public String getObjectKey() {
		return mObjectKey;
	}

	public void setAccessId(String accessId) {
		mAccessId = accessId;
	}

	public void setAccessKey(String accessKey) {
		mAccessKey = accessKey;
	}

	public void initKey(String accessId, String accessKey) {
		mAccessId = accessId;
		mAccessKey = accessKey;
	}

	/** Requests go to endPoint, with the bucket's host name bucketNameOrCname. */
	public void setCustomEndPoint(String endPoint, String bucketNameOrCname) {
		mEndPoint = endPoint;
		mHost = bucketNameOrCname;
	}

	protected String getObjectUrl() {
		return mEndPoint + "/" + mObjectKey;
	}

	protected String getHost() {
		return mHost;
	}

	/** The storage request of this task. */
	protected abstract HttpUriRequest generateHttpRequest();

	protected HttpResponse execute() throws OSSException {
		if (mAccessId == null || mAccessKey == null) {
			throw new OSSException("InvalidAccessKeyId: the access id and key are not set");
		}
		HttpUriRequest request = generateHttpRequest();
		File file = new File(new File(storeDir(), mBucketName), mObjectKey);
		try {
			if ("GET".equals(request.getMethod())) {
				if (!file.isFile()) {
					throw new OSSException("NoSuchKey: " + mBucketName + "/" + mObjectKey);
				}
				BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
				response.setEntity(new FileEntity(file, "application/octet-stream"));
				response.addHeader("Content-Length", String.valueOf(file.length()));
				response.addHeader("ETag", "\"" + md5(readAll(file)) + "\"");
				response.addHeader("Last-Modified", httpDate(file.lastModified()));
				return response;
			}
			if ("PUT".equals(request.getMethod()) && request instanceof HttpEntityEnclosingRequest) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				((HttpEntityEnclosingRequest) request).getEntity().writeTo(body);
				file.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(file)) {
					body.writeTo(out);
				}
				BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
				response.addHeader("ETag", "\"" + md5(body.toByteArray()) + "\"");
				response.setEntity(new ByteArrayEntity(new byte[0]));
				return response;
			}
			throw new OSSException("MethodNotAllowed: " + request.getMethod());
		} catch (IOException e) {
			throw new OSSException(e);
		}
	}

	/** Nothing is held open: the folder is read and written at once. */
	protected void releaseHttpClient() {
	}

	private static File storeDir() {
		String dir = System.getProperty(STORE_DIR_PROPERTY);
		return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "oss");
	}

	private static byte[] readAll(File file) throws IOException {
		return java.nio.file.Files.readAllBytes(file.toPath());
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format(Locale.US, "%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String httpDate(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(millis));
	}
}

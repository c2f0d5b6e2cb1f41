/*
 * Stand-in for the old Aliyun OSS Android SDK (com.aliyun.android.oss): reads an object's metadata
 * from the headers of a storage answer.
 */
package com.aliyun.android.oss.http;

import com.aliyun.android.oss.model.ObjectMetaData;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class OSSHttpTool {

	private static final String USER_META_PREFIX = "x-oss-meta-";

	public static ObjectMetaData getObjectMetadataFromResponse(HttpResponse response) {
		ObjectMetaData meta = new ObjectMetaData();
		for (Header header : response.getAllHeaders()) {
			String name = header.getName().toLowerCase(java.util.Locale.US);
			String value = header.getValue();
			if (name.equals("content-type")) {
				meta.setContentType(value);
			} else if (name.equals("content-length")) {
				meta.setContentLength(Long.parseLong(value.trim()));
			} else if (name.equals("etag")) {
				meta.setETag(value.replace("\"", ""));
			} else if (name.equals("last-modified")) {
				meta.setLastModified(value);
			} else if (name.startsWith(USER_META_PREFIX)) {
				meta.getAttrs().put(name.substring(USER_META_PREFIX.length()), value);
			}
		}
		return meta;
	}
}

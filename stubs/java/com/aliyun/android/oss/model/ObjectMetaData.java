/*
 * Stand-in for the old Aliyun OSS Android SDK (com.aliyun.android.oss): what is known of a stored
 * object besides its bytes.
 */
package com.aliyun.android.oss.model;

import java.util.HashMap;
import java.util.Map;

public class ObjectMetaData {

	private String mContentType;
	private long mContentLength;
	private String mETag;
	private String mLastModified;
	private final Map<String, String> mAttrs = new HashMap<String, String>();

	public String getContentType() {
		return mContentType;
	}

	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	public long getContentLength() {
		return mContentLength;
	}

	public void setContentLength(long contentLength) {
		mContentLength = contentLength;
	}

	public String getETag() {
		return mETag;
	}

	public void setETag(String eTag) {
		mETag = eTag;
	}

	public String getLastModified() {
		return mLastModified;
	}

	public void setLastModified(String lastModified) {
		mLastModified = lastModified;
	}

	/** The user metadata (x-oss-meta-*), by name without the prefix. */
	public Map<String, String> getAttrs() {
		return mAttrs;
	}
}

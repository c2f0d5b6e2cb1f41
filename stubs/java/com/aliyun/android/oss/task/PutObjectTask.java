/*
 * Stand-in for the old Aliyun OSS Android SDK (com.aliyun.android.oss): stores an object (see Task
 * for where it goes here) and gives its ETag.
 */
package com.aliyun.android.oss.task;

import com.aliyun.android.oss.OSSException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

public class PutObjectTask extends Task {

	private final String mContentType;
	private byte[] mData = new byte[0];

	public PutObjectTask(String bucketName, String objectKey, String contentType) {
		super(bucketName, objectKey);
		mContentType = contentType;
	}

	public void setData(byte[] data) {
		mData = data;
	}

	protected String getContentType() {
		return mContentType;
	}

	@Override
	protected HttpUriRequest generateHttpRequest() {
		HttpPut put = new HttpPut(getObjectUrl());
		put.addHeader("Host", getHost());
		put.addHeader("Content-Type", mContentType);
		put.setEntity(new ByteArrayEntity(mData));
		return put;
	}

	public String getResult() throws OSSException {
		try {
			HttpResponse response = execute();
			return response.getFirstHeader("ETag").getValue().replace("\"", "");
		} finally {
			releaseHttpClient();
		}
	}
}

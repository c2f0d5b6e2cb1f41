/*
 * Stand-in for the old Aliyun OSS Android SDK (com.aliyun.android.oss): fetches an object (see
 * Task for where it comes from here).
 */
package com.aliyun.android.oss.task;

import com.aliyun.android.oss.OSSException;
import com.aliyun.android.oss.http.OSSHttpTool;
import com.aliyun.android.oss.model.OSSObject;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class GetObjectTask extends Task {

	public GetObjectTask(String bucketName, String objectKey) {
		super(bucketName, objectKey);
	}

	@Override
	protected HttpUriRequest generateHttpRequest() {
		HttpGet get = new HttpGet(getObjectUrl());
		get.addHeader("Host", getHost());
		return get;
	}

	/** The object's metadata; the bytes are read from execute()'s answer by subclasses. */
	public OSSObject getResult() throws OSSException {
		try {
			HttpResponse response = execute();
			OSSObject object = new OSSObject(getBucketName(), getObjectKey());
			object.setObjectMetaData(OSSHttpTool.getObjectMetadataFromResponse(response));
			return object;
		} finally {
			releaseHttpClient();
		}
	}
}

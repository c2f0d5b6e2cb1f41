/*
 * Builds a plain HTTP GET for one OSS object and leaves running it and reading the answer to
 * subclasses.
 */
package com.garbenor.waiqing.aliyun;

import com.aliyun.android.oss.OSSException;
import com.aliyun.android.oss.model.OSSObject;
import com.aliyun.android.oss.task.Task;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Fetches an OSS object (GET of bucket/objectKey); subclasses read the answer in getResult.
 */
public abstract class BaseDownloadObjectTask extends Task{

	public BaseDownloadObjectTask(String bucketName, String objectKey) {
		super(bucketName, objectKey);
	}

	@Override
	protected HttpUriRequest generateHttpRequest() {
		// The request goes to the task's object url and carries the task's host as its Host
		// header.
		HttpGet get = new HttpGet(getObjectUrl());
		get.addHeader("Host", getHost());
		return get;
	}
	
	public abstract OSSObject getResult() throws OSSException;
}

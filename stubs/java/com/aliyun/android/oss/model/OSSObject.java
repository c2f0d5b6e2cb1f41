/*
 * Stand-in for the old Aliyun OSS Android SDK (com.aliyun.android.oss): a stored object.
 */
package com.aliyun.android.oss.model;

public class OSSObject {

	private final String mBucketName;
	private final String mObjectKey;
	private ObjectMetaData mObjectMetaData;

	public OSSObject(String bucketName, String objectKey) {
		mBucketName = bucketName;
		mObjectKey = objectKey;
	}

	public String getBucketName() {
		return mBucketName;
	}

	public String getObjectKey() {
		return mObjectKey;
	}

	public ObjectMetaData getObjectMetaData() {
		return mObjectMetaData;
	}

	public void setObjectMetaData(ObjectMetaData objectMetaData) {
		mObjectMetaData = objectMetaData;
	}
}

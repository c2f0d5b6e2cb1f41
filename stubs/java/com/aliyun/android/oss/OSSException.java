/*
 * Stand-in for the old Aliyun OSS Android SDK (com.aliyun.android.oss), an outside storage
 * service: a storage failure.
 */
package com.aliyun.android.oss;

public class OSSException extends Exception {

	public OSSException(String message) {
		super(message);
	}

	public OSSException(Throwable cause) {
		super(cause);
	}
}

/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): result codes.
 */
package com.iflytek.cloud;

public class ErrorCode {
	public static final int SUCCESS = 0;
	public static final int ERROR_NO_MATCH = 10118;
}

/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud): told when the recogniser is ready.
 */
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}

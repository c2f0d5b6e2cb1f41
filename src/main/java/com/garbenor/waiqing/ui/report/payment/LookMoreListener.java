/*
 * Callback interface whose single method receives one boolean flag.
 */
package com.garbenor.waiqing.ui.report.payment;

public interface LookMoreListener {
	void lookMore(boolean lookMore);
}

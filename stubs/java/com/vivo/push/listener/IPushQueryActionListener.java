/*
 * Stand-in for the Vivo push SDK (com.vivo.push), an outside push service: the callback of a query.
 */
package com.vivo.push.listener;

public interface IPushQueryActionListener {

	void onSuccess(String result);

	void onFail(Integer code);
}

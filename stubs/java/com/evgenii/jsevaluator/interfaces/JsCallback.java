/*
 * Working replacement for jsevaluator (com.evgenii.jsevaluator): receives the result of a script,
 * as text, or the error it raised.
 */
package com.evgenii.jsevaluator.interfaces;

public interface JsCallback {

	void onResult(String value);

	void onError(String errorMessage);
}

/*
 * Working replacement for jsevaluator (com.evgenii.jsevaluator), which ran JavaScript in a hidden
 * web view: here the script runs in Mozilla Rhino (org.mozilla:rhino), interpreted, on a
 * background thread. The callback gets the function's result as text (or the error) on the main
 * thread.
 */
package com.evgenii.jsevaluator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evgenii.jsevaluator.interfaces.JsCallback;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JsEvaluator {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public JsEvaluator(Context context) {
	}

	/**
	 * Runs jsCode, then calls the function it defines under functionName with args (strings,
	 * numbers and booleans are passed as JavaScript values).
	 */
	public void callFunction(final String jsCode, final JsCallback callback, final String functionName,
			final Object... args) {
		ExecutorService executor = mExecutor;
		if (executor == null) {
			return;
		}
		executor.execute(new Runnable() {

			@Override
			public void run() {
				org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
				try {
					cx.setOptimizationLevel(-1);
					Scriptable scope = cx.initStandardObjects();
					cx.evaluateString(scope, jsCode, "script", 1, null);
					Object f = ScriptableObject.getProperty(scope, functionName);
					if (!(f instanceof Function)) {
						post(callback, null, "ReferenceError: " + functionName + " is not defined");
						return;
					}
					Object[] jsArgs = new Object[args == null ? 0 : args.length];
					for (int i = 0; i < jsArgs.length; i++) {
						jsArgs[i] = org.mozilla.javascript.Context.javaToJS(args[i], scope);
					}
					Object result = ((Function) f).call(cx, scope, scope, jsArgs);
					post(callback, result instanceof Undefined ? "undefined"
							: org.mozilla.javascript.Context.toString(result), null);
				} catch (RhinoException e) {
					post(callback, null, e.details());
				} finally {
					org.mozilla.javascript.Context.exit();
				}
			}
		});
	}

	public void destroy() {
		if (mExecutor != null) {
			mExecutor.shutdownNow();
			mExecutor = null;
		}
	}

	private void post(final JsCallback callback, final String result, final String error) {
		if (callback == null) {
			return;
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (error != null) {
					callback.onError(error);
				} else {
					callback.onResult(result);
				}
			}
		});
	}
}

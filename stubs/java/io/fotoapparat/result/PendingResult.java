/*
 * Stand-in for Fotoapparat (io.fotoapparat), a camera device library: a result being worked out on
 * a background thread; the listener gets it on the main thread.
 */
package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PendingResult<T> {

	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	private final Callable<T> mWork;

	PendingResult(Callable<T> work) {
		mWork = work;
	}

	public void whenDone(final WhenDoneListener<? super T> listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {
				T result;
				try {
					result = mWork.call();
				} catch (Exception e) {
					result = null;
				}
				final T done = result;
				main.post(new Runnable() {

					@Override
					public void run() {
						listener.whenDone(done);
					}
				});
			}
		});
	}
}

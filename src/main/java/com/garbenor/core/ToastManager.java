/*
 * getInstance makes one instance on its first call and keeps the context given then. show() runs
 * doShow at once on the main thread or posts it there, so mToast is only read and written on that
 * thread and needs no lock.
 */
package com.garbenor.core;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows short toasts from any thread (they are shown on the main thread); a new toast replaces the
 * one still showing.
 */
public class ToastManager {

	private static ToastManager sInstance;

	public static ToastManager getInstance() {
		return getInstance(XApplication.getApplication());
	}

	public static synchronized ToastManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ToastManager(context);
		}
		return sInstance;
	}

	private final Context	mContext;
	private Toast			mToast;

	private ToastManager(Context context) {
		// Keeping the application's context stops the shared instance from holding an activity. A
		// context without one is kept as given.
		mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
	}

	public void show(int textId) {
		show(mContext.getString(textId));
	}

	public void show(final CharSequence text) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			doShow(text);
		} else {
			XApplication.getMainThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					doShow(text);
				}
			});
		}
	}

	private void doShow(CharSequence text) {
		if (mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		mToast.show();
	}
}

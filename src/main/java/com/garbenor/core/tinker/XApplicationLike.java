package com.garbenor.core.tinker;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.tencent.tinker.loader.app.ApplicationLike;
import com.tencent.tinker.loader.app.DefaultApplicationLike;

/**
 * The app as Tinker's application delegate: a TinkerApplication naming this class makes it, and
 * it puts the TinkerUncaughtExceptionHandler in front of the default crash handler.
 */
public class XApplicationLike extends DefaultApplicationLike {

	public static ApplicationLike instance;

	public XApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag,
			long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
		super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime,
				applicationStartMillisTime, tinkerResultIntent);
		instance = this;
	}

	@Override
	public void onBaseContextAttached(Context base) {
		super.onBaseContextAttached(base);
		Thread.setDefaultUncaughtExceptionHandler(new TinkerUncaughtExceptionHandler());
	}
}

package com.garbenor.waiqing;

/**
 * What an Android build generates for the app's product flavour and Maven does not: the platform
 * the build is for (ConfigCheckPlugin runs its start-up checks for one of them). None unless a
 * test sets one.
 */
public final class BuildConfig {

	public static String APP_PLATFORM;
}

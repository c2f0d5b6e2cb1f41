package com.garbenor.waiqing;

/**
 * What an Android build generates for the app's product flavour: the platform the build is for
 * (ConfigCheckPlugin runs its start-up checks for one of them). The build makes this class from
 * this template, with the build property app.platform (none by default).
 */
public final class BuildConfig {

	public static String APP_PLATFORM = "@APP_PLATFORM@";
}

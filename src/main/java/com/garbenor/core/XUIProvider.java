package com.garbenor.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;

import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.common.pulltorefresh.XPullToRefreshPlugin;

import java.io.File;

/**
 * How the screens look and take pictures, replaceable by the app (setInstance): the resources
 * they read, the factory their layouts are inflated with, the plugins their classes get, and how
 * the camera is started.
 */
public class XUIProvider {

	private static XUIProvider sInstance = new XUIProvider();

	public static XUIProvider getInstance() {
		return sInstance;
	}

	public static void setInstance(XUIProvider provider) {
		sInstance = provider;
	}

	/**
	 * Makes the screen plugin that provides an interface (BaseActivity.getInterface), from the
	 * interface's class; null: none.
	 */
	public Creator<ActivityBasePlugin, Class<?>> getActivityInterfaceCreator() {
		return null;
	}

	/**
	 * The pull-to-refresh list plugin of the screens that make theirs here: a
	 * PullToRefreshListView of id prlv.
	 */
	public <T extends BaseActivity> PullToRefreshPlugin<T> createPullToRefreshPlugin() {
		return new XPullToRefreshPlugin<T>();
	}

	public Resources createResources(Resources res) {
		return res;
	}

	public LayoutInflater.Factory createLayoutInflateFactory(Activity activity) {
		return null;
	}

	/**
	 * Starts the system camera, which saves the photo to filePath.
	 */
	public void launchCameraPhoto(Activity activity, String filePath, int requestCode) {
		File f = new File(filePath);
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		activity.startActivityForResult(intent, requestCode);
	}
}

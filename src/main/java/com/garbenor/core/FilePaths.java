package com.garbenor.core;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files: under the app's external files folder (its own files folder when
 * there is no external storage).
 */
public class FilePaths {

	static String getRootPath() {
		Context context = XApplication.getApplication();
		File root = context.getExternalFilesDir(null);
		if (root == null) {
			root = context.getFilesDir();
		}
		return root.getAbsolutePath() + File.separator;
	}

	/**
	 * The folder of the photos being taken, with a separator at the end.
	 */
	public static String getCameraTempFolderPath() {
		return getRootPath() + "camera" + File.separator;
	}

	public static String getTempFilePath(String name) {
		return getRootPath() + "temp" + File.separator + name;
	}

	/**
	 * The thumbnail file of the picture at path.
	 */
	public static String getThumbPath(String path) {
		return getRootPath() + "thumb" + File.separator + Integer.toHexString(String.valueOf(path).hashCode()) + ".jpg";
	}

	/**
	 * The cache file of what url points to; for null, the cache folder.
	 */
	public static String getUrlFileCachePath(String url) {
		String folder = getRootPath() + "urlcache" + File.separator;
		// what is downloaded into it (previews, attachments) needs the folder
		new File(folder).mkdirs();
		return url == null ? folder : folder + Integer.toHexString(url.hashCode()) + "_" + url.length();
	}
}

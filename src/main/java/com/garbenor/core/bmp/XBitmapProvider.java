package com.garbenor.core.bmp;

import android.widget.ImageView;

import com.garbenor.core.XApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Loads pictures from urls (and local files, "file://") into ImageViews through Universal Image
 * Loader, set up on first use with memory and disk caches.
 */
public class XBitmapProvider {

	public static synchronized ImageLoader getImageLoader() {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
			loader.init(new ImageLoaderConfiguration.Builder(XApplication.getApplication())
					.defaultDisplayImageOptions(options)
					.build());
		}
		return loader;
	}

	/**
	 * Shows defaultResId (0: nothing) while loading, on failure and for an empty url.
	 */
	public static void setBitmap(ImageView iv, String url, int defaultResId) {
		if (url == null || url.length() == 0) {
			getImageLoader().cancelDisplayTask(iv);
			if (defaultResId == 0) {
				iv.setImageDrawable(null);
			} else {
				iv.setImageResource(defaultResId);
			}
			return;
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnLoading(defaultResId)
				.showImageOnFail(defaultResId)
				.showImageForEmptyUri(defaultResId)
				.build();
		getImageLoader().displayImage(url, iv, options);
	}
}

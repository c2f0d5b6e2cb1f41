/*
 * Singleton whose construction, at class load, schedules a background call to clean the URL file
 * cache. The call uses a cutoff of now minus 30 days.
 */
package com.garbenor.waiqing;

import com.garbenor.core.FilePaths;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.utils.FileHelper;

public class LocalCacheManager implements AppBaseListener{

	private static LocalCacheManager sInstance = new LocalCacheManager();
	
	public static LocalCacheManager getInstance(){
		return sInstance;
	}
	
	protected LocalCacheManager(){
		
		WQApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				// 1000L*60*60*24*30 = 2,592,000,000 ms. That exceeds the int maximum of
				// 2,147,483,647, so the L suffixes keep the arithmetic in long.
				FileHelper.cleanFolderFiles(FilePaths.getUrlFileCachePath(null), System.currentTimeMillis() - 1000L * 60L * 60L * 24L * 30L);
			}
		});
	}
}

/*
 * Opens the system picker for any openable file. On an OK result it copies the picked content into
 * the external cache on a background thread and hands the copy's path to the callback on the UI
 * thread. A file uri is passed on as its path without copying. ChooseProvider checks the request
 * code before routing the result here.
 */
package com.garbenor.common.choose;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.garbenor.core.XApplication;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick any file in the system's file picker; the callback gets it as a copy in the
 * cache folder "file_choose" (under its own name).
 */
public class ChooseFileProvider extends ChooseProvider<ChooseFileProvider.ChooseFileCallback> {

	public interface ChooseFileCallback extends ChooseCallbackInterface {
		public void onFileChoosed(String path);
	}

	public ChooseFileProvider() {
		// 15004 is only the starting code; choose replaces it with the caller's code.
		super(15004);
	}

	@Override
	protected void onChoose(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		activity.startActivityForResult(intent, mRequestCode);
	}

	@Override
	protected void onChooseResult(final Activity activity, int requestCode, Intent data) {
		// A result without data or without a uri is dropped, and the callback is not called.
		final Uri uri = data == null ? null : data.getData();
		if (uri == null) {
			return;
		}
		XApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				final String path = copyToCache(activity, uri);
				// A failed copy returns null and ends here without telling the callback.
				if (path != null) {
					XApplication.runOnUIThread(new Runnable() {
						@Override
						public void run() {
							// The callback is checked when the result is delivered, since it may
							// be null.
							if (mCallBack != null) {
								mCallBack.onFileChoosed(path);
							}
						}
					});
				}
			}
		});
	}

	private static String copyToCache(Activity activity, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String name = null;
		// The provider's display name names the copy; a missing cursor or an empty one leaves name
		// null.
		Cursor c = activity.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					name = c.getString(0);
				}
			} finally {
				c.close();
			}
		}
		if (name == null) {
			// The fallback name is the current time in milliseconds.
			name = String.valueOf(System.currentTimeMillis());
		}
		File file = new File(SystemUtils.getExternalCachePath(activity) + File.separator + "file_choose", name);
		// Creates the file_choose folder if it is missing; a file already there with the same name
		// is overwritten, because FileOutputStream truncates it.
		file.getParentFile().mkdirs();
		InputStream is = null;
		OutputStream os = null;
		try {
			is = activity.getContentResolver().openInputStream(uri);
			os = new FileOutputStream(file);
			FileHelper.copyFile(os, is);
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Errors while closing are ignored, so they never change the path or null already
			// returned.
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
		}
	}
}

package com.garbenor.web;

import android.content.Context;
import android.os.Environment;

import com.garbenor.core.ToastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file a web page offers (its download link) into the public Download folder under the
 * given name; a toast says when it is done or failed. startDownloadFile blocks: run it off the UI
 * thread.
 */
public class DownloadHelper {

	private final Context mContext;
	private final String mFileName;
	private final String mUrl;

	private DownloadHelper(Context context, String fileName, String url) {
		mContext = context.getApplicationContext();
		mFileName = fileName;
		mUrl = url;
	}

	public static DownloadHelper getInstance(Context context, String fileName, String url) {
		return new DownloadHelper(context, fileName, url);
	}

	public void startDownloadFile() {
		ToastManager.getInstance().show(R.string.web_save_file_downing);
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File file = new File(dir, mFileName);
		InputStream is = null;
		OutputStream os = null;
		try {
			dir.mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			is = connection.getInputStream();
			os = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
			ToastManager.getInstance().show(mContext.getString(R.string.web_save_file_down_complete) + ":" + file.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			ToastManager.getInstance().show(mUrl + mContext.getString(R.string.web_save_file_down_fail));
		} finally {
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

/*
 * Stand-in for the client of the crash-dump collection service (an outside service that can't be
 * had): an "upload" keeps the file, with its parameters beside it as JSON, in the app's files
 * folder bughelper/<type>/ and succeeds. The service's project id is the app setting
 * SPKeys.UPLOAD_DUMP_FILE_PROJECT_ID (empty when none is set).
 */
package com.garbenor.bughelper;

import com.garbenor.core.SPKeys;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.utils.FileHelper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

public class UploadDumpFileManager {

	private static UploadDumpFileManager sInstance;

	public static synchronized UploadDumpFileManager getInstance() {
		if (sInstance == null) {
			sInstance = new UploadDumpFileManager();
		}
		return sInstance;
	}

	public String getProjectId() {
		return SharedPreferenceDefine.getStringValue(SPKeys.UPLOAD_DUMP_FILE_PROJECT_ID, "");
	}

	/**
	 * Uploads a crash log; blocks until done. true on success.
	 */
	public boolean uploadCrashFile(String filePath, HashMap<String, String> params) {
		return uploadTypedFile("crash", filePath, params);
	}

	/**
	 * Uploads a file of the type ("crash", "error"...); blocks until done. true on success.
	 */
	public synchronized boolean uploadTypedFile(String type, String filePath, HashMap<String, String> params) {
		File src = new File(filePath);
		if (!src.isFile()) {
			return false;
		}
		File dir = new File(XApplication.getApplication().getFilesDir(), "bughelper" + File.separator + type);
		String name = System.currentTimeMillis() + "_" + src.getName();
		File dst = new File(dir, name);
		if (FileHelper.copyFile(dst.getAbsolutePath(), filePath) != null) {
			return false;
		}
		try {
			JSONObject jo = new JSONObject(params == null ? new HashMap<String, String>() : params);
			jo.put("project_id", getProjectId());
			FileWriter w = new FileWriter(new File(dir, name + ".json"));
			try {
				w.write(jo.toString());
			} finally {
				w.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}

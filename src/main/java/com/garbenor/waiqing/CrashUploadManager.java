/*
 * Uploads the app's crash log, skipping any crash whose signature matches the last one uploaded.
 * The eagerly created singleton schedules doUpload on a background thread. That task reads the
 * crash file and derives an MD5 signature that ignores time= lines and line order. If the
 * signature differs from the stored one, it uploads with up to three delayed retries and stores
 * the signature on success. When the network is missing, it registers a one-shot listener that
 * schedules the whole process again.
 */
package com.garbenor.waiqing;

import android.os.Build;

import com.garbenor.bughelper.UploadDumpFileManager;
import com.garbenor.common.NetworkManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.HttpMapValueBuilder;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CrashUploadManager implements AppBaseListener {

	/**
	 * Built when the class initializes, so the first getInstance call has already started an
	 * upload check.
	 */
	private static CrashUploadManager sInstance = new CrashUploadManager();

	public static CrashUploadManager getInstance() {
		return sInstance;
	}

	/**
	 * Non-null while a network listener is registered, which keeps at most one registration
	 * pending at a time.
	 */
	private NetworkManager.OnNetworkChangeListener mNetworkListener;

	private CrashUploadManager() {
		uploadIfNeeded();
	}

	private void uploadIfNeeded() {
        XApplication.runOnBackground(new Runnable() {
            @Override
            public void run() {
                doUpload();
            }
        });
	}

	private void doUpload() {
		try {
			log("=== 崩溃上传流程开始 ===");
			String appName = XApplication.getApplication().getString(com.garbenor.library.R.string.app_name);

			File crashFile = new File(
				SystemUtils.getExternalPath(XApplication.getApplication())
					+ File.separator + "crash" + File.separator
					+ appName + "_crash.log");

			// A missing or empty file ends the run without touching any stored state.
			if (!crashFile.exists() || crashFile.length() == 0) {
				log("崩溃文件不存在或为空，路径=" + crashFile.getPath());
				return;
			}
			
			log("发现崩溃文件，大小=" + crashFile.length() + " 路径=" + crashFile.getPath());

			String content = readFileContent(crashFile);
			if (content == null) {
				log("读取崩溃文件失败");
				return;
			}

			// 计算崩溃唯一标识
			String sig = computeCrashSignature(content);
			if (sig == null) {
				log("计算崩溃签名失败");
				return;
			}
			log("崩溃签名=" + sig);

			// 对比已上传的签名，已上传则跳过
			String lastSig = SharedPreferenceDefine
				.getStringValue("crash_uploaded_sig_date", "");
			// A match means this crash content was already reported, even if the file was
			// rewritten with new time= lines.
			if (sig.equals(lastSig)) {
				log("相同崩溃已上传，跳过 sig=" + sig);
				return;
			}

			// 收集上报参数
			String comName = SharedPreferenceDefine
				.getStringValue("com_name", "");
			String comId = WQSharedPreferenceDefine
				.getStringValue("com_id", "");
			String httpUser = SharedPreferenceDefine
				.getStringValue("httpuser", "");
			String uid = SharedPreferenceDefine
				.getStringValue("user", "");
			String appVersion = SystemUtils
				.getVersionName(XApplication.getApplication());
			if (appVersion == null) { appVersion = ""; }
			String deviceInfo = "android/" + android.os.Build.BRAND + " " + android.os.Build.MODEL;
			
			log("上传参数 comName=" + comName + " comId=" + comId
				+ " httpUser=" + httpUser + " uid=" + uid
				+ " version=" + appVersion + " device=" + deviceInfo);

			// 无网络直接跳过，注册监听等网络恢复后重试
			if (!SystemUtils.isNetworkAvailable(XApplication.getApplication())) {
				log("无网络，等待网络恢复后重试");
				registerNetworkListener();
				return;
			}

			HashMap<String, String> params = new HttpMapValueBuilder()
				.put("com_name", comName)
				.put("com_id", comId)
				.put("httpuser", httpUser)
				.put("uid", uid)
				.put("device_info", deviceInfo)
				.put("os_version", android.os.Build.VERSION.RELEASE)
				.put("app_version", appVersion)
				.build();

			String filePath = crashFile.getPath();
			// These are the delays before retries 1 to 3. Because attempt 0 runs immediately, the
			// loop makes up to four upload calls and waits at most 30+60+120 = 210 s.
			long[] delays = { 30000, 60000, 120000 };
			boolean success = false;

			for (int attempt = 0; attempt <= delays.length; attempt++) {
				if (attempt > 0) {
					// When the network has gone, the loop stops instead of sleeping, and the
					// failure branch below then registers the listener.
					if (!SystemUtils.isNetworkAvailable(XApplication.getApplication())) {
						log("重试前检测无网络，放弃上传");
						break;
					}
					log("第 " + attempt + " 次重试，等待 " + delays[attempt - 1] / 1000 + "s");
					// An interrupt ends the retries with success still false, which leads into the
					// failure branch.
					try {
						Thread.sleep(delays[attempt - 1]);
					} catch (InterruptedException ignored) { break; }
				}

				success = UploadDumpFileManager.getInstance()
					.uploadCrashFile(filePath, params);
				log("上传attempt=" + attempt + " success=" + success);
				if (success) {
					break;
				}
			}

			if (success) {
				// The signature is stored only after a successful upload, so failed uploads are
				// tried again on a later run.
				SharedPreferenceDefine.setStringValue("crash_uploaded_sig_date", sig);
				log("上传成功，已标记 sigDate=" + sig);
			} else {
				// 全部重试失败且无网络时，等网络恢复再试
				if (!SystemUtils.isNetworkAvailable(XApplication.getApplication())) {
					log("重试全部失败且无网络，等待网络恢复后重试");
					registerNetworkListener();
				} else {
					log("重试全部失败（有网络但服务端异常），等下次启动再试");
				}
			}
		} catch (Exception e) {
			log("doUpload异常: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void registerNetworkListener() {
		if (mNetworkListener != null) {
			return; // 避免重复注册
		}
		mNetworkListener = new NetworkManager.OnNetworkChangeListener() {
			@Override
			public void onNetworkAvailable() {
				log("网络恢复，触发崩溃上传");
				// The listener unregisters itself and clears the field before rescheduling, so a
				// fresh failure in that run can register a new listener.
				NetworkManager.getInstance().removeNetworkListener(this);
				mNetworkListener = null;
				uploadIfNeeded();
			}

			@Override
			public void onNetworkChanged() {
			}
		};
		NetworkManager.getInstance().addNetworkListener(mNetworkListener);
	}

	private String readFileContent(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// The whole file is read into one buffer sized by the file's length and decoded with
			// the platform default charset.
			byte[] buf = new byte[(int) file.length()];
			fis.read(buf);
			return new String(buf);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fis != null) {
				try { fis.close(); } catch (Exception ignored) {}
			}
		}
	}

	private String computeCrashSignature(String content) {
		try {
			// Example: the lines time=..., b, a become "a\nb\n" before hashing, so the result, 32
			// lowercase hex characters, ignores both the timestamp and the line order.
			String[] lines = content.split("\r\n");
			List<String> identityLines = new ArrayList<String>();
			for (String line : lines) {
				if (!line.startsWith("time=")) {
					identityLines.add(line);
				}
			}
			Collections.sort(identityLines);

			StringBuilder sb = new StringBuilder();
			for (String line : identityLines) {
				sb.append(line).append("\n");
			}

			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(sb.toString().getBytes());
			byte[] bytes = digest.digest();

			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// A null result makes doUpload stop without uploading.
			return null;
		}
	}
	
	private void log(String msg) {
		// Writes to the shared "info" file logger rather than a logger of its own.
		FileLogger.getInstance("info").log(msg);
	}
}

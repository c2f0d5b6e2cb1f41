package com.garbenor.waiqing;

import android.app.Activity;
import android.app.AlertDialog;

import com.garbenor.waiqing_core.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells the user when the app runs as a clone (a second copy in another phone user or "dual app"
 * space, whose data lives under /data/user/N with N other than 0): its location upload may be
 * stopped by the system. Shown once a process.
 */
public class AppCloneCheckManager {

	private static final Pattern UserDataDir = Pattern.compile("^/data/user/(\\d+)/");

	private static AppCloneCheckManager instance = new AppCloneCheckManager();

	private boolean mShown;

	public static AppCloneCheckManager getInstance(){
		return instance;
	}

	public static boolean isClone(String dataDir){
		Matcher m = UserDataDir.matcher(dataDir + "/");
		return m.find() && !"0".equals(m.group(1));
	}

	public void checkAndShowNotice(Activity activity){
		if(mShown || !isClone(activity.getApplicationInfo().dataDir)){
			return;
		}
		mShown = true;
		new AlertDialog.Builder(activity)
			.setMessage(activity.getString(R.string.start_clone_notice, activity.getString(R.string.app_name)))
			.setPositiveButton(R.string.ok, null)
			.show();
	}
}

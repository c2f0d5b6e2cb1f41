package com.garbenor.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.garbenor.library.R;

import java.io.File;
import java.util.List;

/**
 * Uris for files handed to other apps: from Android N on a content uri of the app's
 * FileProvider (authority R.string.account_file_authority), before it a file uri.
 */
public class FileUriPermissionCompat {

	public static Uri adaptUri(Context context, File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return FileProvider.getUriForFile(context, context.getString(R.string.account_file_authority), file);
		}
		return Uri.fromFile(file);
	}

	/**
	 * The file's uri, with read and write access granted to every app that handles the intent.
	 */
	public static Uri adaptUriAndGrantPermission(Context context, Intent intent, File file) {
		Uri uri = adaptUri(context, file);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
			intent.addFlags(flags);
			List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (infos != null) {
				for (ResolveInfo info : infos) {
					context.grantUriPermission(info.activityInfo.packageName, uri, flags);
				}
			}
		}
		return uri;
	}
}

package com.garbenor.core.update;

import android.content.DialogInterface;
import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.library.R;

/**
 * Offers the new version of the intent's "data" (UpdateInfo): "update" downloads it with the
 * DownloadDialog (the apk is installed when done); "next time" puts the check off, or, for an
 * update that must be installed, goes back to the login. With "retry" the text says that the
 * download before failed.
 */
public class UpdateActivity extends BaseActivity implements DialogInterface.OnClickListener {

	private UpdateInfo mUpdateInfo;

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		ba.mHasTitle = false;
		ba.mSetContentView = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUpdateInfo = (UpdateInfo) getIntent().getSerializableExtra("data");
		if (mUpdateInfo == null) {
			finish();
			return;
		}
		String message = getString(R.string.update_last_version, mUpdateInfo.ver) + "\n"
				+ getString(R.string.update_content, "\n" + mUpdateInfo.content);
		if (getIntent().getBooleanExtra("retry", false)) {
			message = getString(R.string.core_update_download_fail) + "\n" + message;
		}
		UpdateManager.getInstance().showUpdateInfoDialog(this,
				getString(R.string.core_update_now),
				getString(R.string.update_next_time),
				message, getString(R.string.core_update_title), this)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (!mDownloading) {
							finish();
						}
					}
				});
	}

	private boolean mDownloading;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			mDownloading = true;
			dialog.dismiss();
			UpdateManager.getInstance().setIsDownloadBackground(false);
			DownloadDialog dd = new DownloadDialog(this, new DownloadDialog.DownloadProvider() {
				@Override
				public Event download() {
					return UpdateManager.getInstance().doDownload(mUpdateInfo);
				}

				@Override
				public String getTitle() {
					return getString(R.string.core_update_downloading);
				}
			}).setShowBackgroundRunBtn(!mUpdateInfo.is_must);
			dd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					if (!((DownloadDialog) d).isCanceled()) {
						// downloads on in the background; the ready screen comes when done
						UpdateManager.getInstance().setIsDownloadBackground(true);
					}
					finish();
				}
			});
			dd.show();
		} else {
			dialog.dismiss();
			if (mUpdateInfo.is_must) {
				pushEvent(EventCode.LoginActivityLaunched);
			} else {
				UpdateManager.getInstance().resetCheckTime();
			}
		}
	}
}

/*
 * Shows the reply's texts and drives the shared DownloadHelper singleton. onCreate hands the reply
 * to the helper, mirrors any download already running, and registers itself as the listener. The
 * listener callbacks then switch the same views between three states: progress, ready to install,
 * and failed. The helper outlives this screen, so onDestroy and the background flag decide whether
 * the helper keeps calling back into it.
 */
package com.garbenor.waiqing.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.EventCode;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_core.R;

import java.io.File;

/**
 * The new version of CheckUpdate's reply ("data"): its version and what changed. "Update now"
 * downloads the apk here with its progress (DownloadHelper) and installs it when done; the
 * download may go on in the background, except for an update that must be installed, whose
 * "next time" goes back to the login. With "bReady" the apk is already at "path": the button
 * installs it.
 */
public class CheckUpdateActivity extends BaseActivity implements View.OnClickListener, DownloadHelper.DownloadListener{

	public static void launch(Context context, CheckUpdate.Reply reply){
		Intent intent = new Intent(context, CheckUpdateActivity.class);
		intent.putExtra("data", reply);
		// Android needs FLAG_ACTIVITY_NEW_TASK when the activity is started from a context that is
		// not an Activity, such as a service.
		if(!(context instanceof Activity)){
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	private CheckUpdate.Reply	mReply;
	private String				mReadyPath;
	private TextView			mBtnOK;
	private TextView			mBtnCancel;
	private ProgressBar			mProgressBar;
	private TextView			mTextViewProgress;

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mHasTitle = false;
		ba.mActivityLayoutId = R.layout.s3_activity_check_update;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mReply = (CheckUpdate.Reply)getIntent().getSerializableExtra("data");
		// Every later step reads mReply (texts, isMust), so without it the screen closes at once.
		if(mReply == null){
			finish();
			return;
		}
		// A non-null mReadyPath makes the OK button install this file instead of downloading.
		if(getIntent().getBooleanExtra("bReady", false)){
			mReadyPath = getIntent().getStringExtra("path");
		}
		((TextView)findViewById(R.id.tvTitle)).setText(TextUtils.isEmpty(mReply.title) ?
				getString(R.string.core_update_title) : mReply.title);
		((TextView)findViewById(R.id.tvContent)).setText(getString(R.string.update_last_version, mReply.ver)
				+ "\n" + getString(R.string.update_content, "\n" + (mReply.content == null ? "" : mReply.content)));
		mProgressBar = (ProgressBar)findViewById(R.id.pb);
		mTextViewProgress = (TextView)findViewById(R.id.tvProgress);
		mBtnOK = (TextView)findViewById(R.id.btnOK);
		mBtnCancel = (TextView)findViewById(R.id.btnCancel);
		mBtnOK.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		// download() takes the url from this reply, so it is handed over before any download can
		// start.
		DownloadHelper.getInstance().setmReply(mReply);
		// A download started earlier, for example before the screen was reopened, is shown with
		// its current progress instead of the buttons.
		if(DownloadHelper.getInstance().isDownloading()){
			showDownloading(DownloadHelper.getInstance().getProgress());
		}else{
			mBtnOK.setText(mReadyPath == null ? R.string.core_update_now : R.string.update_now_install);
		}
		// Registered after the views are found, because every callback updates them.
		DownloadHelper.getInstance().setmDownloadListener(this);
	}

	private boolean isMust(){
		// Only the exact string "1" makes the update mandatory. Null or any other value leaves it
		// optional.
		return "1".equals(mReply.is_must);
	}

	private void showDownloading(int progress){
		mProgressBar.setVisibility(View.VISIBLE);
		mTextViewProgress.setVisibility(View.VISIBLE);
		mProgressBar.setProgress(progress);
		mTextViewProgress.setText(getString(R.string.update_progress, progress + "%"));
		mBtnOK.setVisibility(View.GONE);
		// A mandatory update hides cancel while downloading. An optional one turns cancel into
		// "continue in background".
		if(isMust()){
			mBtnCancel.setVisibility(View.GONE);
		}else{
			mBtnCancel.setText(R.string.core_update_background);
		}
	}

	@Override
	public void onClick(View v) {
		if(v == mBtnOK){
			if(mReadyPath != null){
				SystemUtils.install(this, new File(mReadyPath));
			}else{
				// Clearing the flag means that, unless the user later sends the download to the
				// background, onDestroy drops this listener.
				DownloadHelper.setRunningBackground(false);
				DownloadHelper.getInstance().download();
				// Shows 0% at once, before the first progress callback arrives.
				showDownloading(0);
			}
		}else if(v == mBtnCancel){
			if(DownloadHelper.getInstance().isDownloading()){
				// With the flag set, onDestroy keeps this activity as the listener, so onFinish
				// still installs the apk after the screen is gone.
				DownloadHelper.setRunningBackground(true);
			}else if(isMust()){
				pushEvent(EventCode.LoginActivityLaunched);
			}
			finish();
		}
	}

	@Override
	public void onProgress(int progress) {
		// Callbacks can arrive after finish() while running in the background, so the view updates
		// are skipped then.
		if(!isFinishing()){
			showDownloading(progress);
		}
	}

	@Override
	public void onFinish(String filePath) {
		// Stored before the view check, so a later OK press installs this file.
		mReadyPath = filePath;
		if(!isFinishing()){
			mProgressBar.setVisibility(View.GONE);
			mTextViewProgress.setVisibility(View.GONE);
			mBtnOK.setVisibility(View.VISIBLE);
			mBtnOK.setText(R.string.update_now_install);
			mBtnCancel.setVisibility(isMust() ? View.GONE : View.VISIBLE);
			mBtnCancel.setText(R.string.update_next_time);
		}
		// Outside the isFinishing check, so a background download still opens the installer when
		// it completes.
		SystemUtils.install(this, new File(filePath));
	}

	@Override
	public void onFail() {
		if(!isFinishing()){
			mTextViewProgress.setText(R.string.core_update_download_fail);
			mBtnOK.setVisibility(View.VISIBLE);
			mBtnOK.setText(R.string.core_update_now);
			mBtnCancel.setVisibility(isMust() ? View.GONE : View.VISIBLE);
			mBtnCancel.setText(R.string.update_next_time);
		}
	}

	@Override
	public void onCheckError() {
		// A missing or empty file is handled like a failed download: OK offers to download again.
		onFail();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Outside background mode the listener is cleared, so the helper holds no reference to a
		// destroyed activity.
		if(!DownloadHelper.isRunningBackground()){
			DownloadHelper.getInstance().setmDownloadListener(null);
		}
	}
}

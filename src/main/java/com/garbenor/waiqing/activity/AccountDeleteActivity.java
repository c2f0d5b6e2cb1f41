package com.garbenor.waiqing.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.FileLogger;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing_core.R;

public class AccountDeleteActivity extends DialogActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FileLogger.getInstance("activity").log("AccountDeleteActivity onCreate WQApplication.logout");
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The login screen is launched before the base dialog click handling runs.
		SystemUtils.launchActivity(this, WQApplication.getLoginClass());
		super.onClick(dialog, which);
	}
	
	public static void launch(Context context){
		WQApplication.logout();
		// Logout happens before the dialog starts, so the session is already gone while the
		// message shows. The new-task flag lets a non-activity context start it.
		Intent intent = new Intent(context,AccountDeleteActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("content", context.getString(R.string.account_delete_dialog_msg));
		intent.putExtra("yes", context.getString(R.string.ok));
		context.startActivity(intent);
	}
}

package com.garbenor.waiqing.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;

/**
 * A screen that is only a dialog (launched from outside the app's screens: notifications, alarms,
 * a forced logout). The launch bundle gives its title, content and the texts of its two buttons;
 * closing the dialog closes the screen.
 */
public class DialogActivity extends BaseActivity implements DialogInterface.OnClickListener{

	/**
	 * A plugin told of a button click; true when it handled it.
	 */
	public static interface DialogButtonClickPlugin extends ActivityBasePlugin{
		public boolean onDialogButtonClick(DialogInterface dialog, int which);
	}

	public static Bundle buildLaunchBundle(String title, String content, String yes, String no){
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("content", content);
		bundle.putString("yes", yes);
		bundle.putString("no", no);
		return bundle;
	}

	/**
	 * An intent that starts cls from any context, in its own task.
	 */
	public static Intent buildLaunchIntent(Context context, Class<?> cls){
		Intent intent = new Intent(context, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mHasTitle = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Dialog dialog = showYesNoDialog(intent.getStringExtra("yes"), intent.getStringExtra("no"),
				intent.getStringExtra("content"), 0, intent.getStringExtra("title"), this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		for(DialogButtonClickPlugin plugin : getPlugins(DialogButtonClickPlugin.class)){
			if(plugin.onDialogButtonClick(dialog, which)){
				return;
			}
		}
		dialog.dismiss();
	}
}

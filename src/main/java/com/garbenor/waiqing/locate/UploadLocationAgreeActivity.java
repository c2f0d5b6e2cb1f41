package com.garbenor.waiqing.locate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing_core.R;

/**
 * Asks the user to agree that the company sees the location in working time (the server's
 * "uploadlocation" notice with islocation 2). Agreeing tells the server (AgreeLocus); LocateManager
 * then starts the location service.
 */
public class UploadLocationAgreeActivity extends BaseActivity {

	public static void launch(Context context, LocateInfo li) {
		Intent intent = new Intent(context, UploadLocationAgreeActivity.class);
		intent.putExtra("data", li);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mHasTitle = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocateInfo li = (LocateInfo) getIntent().getSerializableExtra("data");
		String message = getString(R.string.start_tip_locus);
		if (li != null) {
			message = li.getUploadTimeShow() + "\n" + message;
		}
		Dialog dlg = showYesNoDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == Dialog.BUTTON_POSITIVE) {
					pushEventSuccessFinish(URLUtils.AgreeLocus, 0);
				} else {
					finish();
				}
			}
		});
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
	}
}

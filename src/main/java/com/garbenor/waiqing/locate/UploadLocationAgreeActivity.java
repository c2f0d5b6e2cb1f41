package com.garbenor.waiqing.locate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.activity.DialogActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * Asks the user to agree that the work-time location is reported (the server's "uploadlocation"
 * notice with islocation 2); agreeing tells the server (/locus/agree) and starts the reporting.
 */
public class UploadLocationAgreeActivity extends DialogActivity{

	public static void launch(Context context, LocateInfo info){
		Intent intent = buildLaunchIntent(context, UploadLocationAgreeActivity.class);
		intent.putExtras(buildLaunchBundle(WUtils.getString(R.string.home_common_dialog_agree_title),
				info.getUploadTimeShow() + "\n" + WUtils.getString(R.string.home_common_dialog_agree_msg),
				WUtils.getString(R.string.approval_agree), WUtils.getString(R.string.approval_disagree)));
		intent.putExtra("info", info);
		context.startActivity(intent);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE){
			// The screen closes with the dialog, so the answer is awaited app-wide.
			final LocateInfo info = (LocateInfo) getIntent().getSerializableExtra("info");
			AndroidEventManager.getInstance().addEventListenerOnce(URLUtils.AgreeLocus, new EventManager.OnEventListener() {
				@Override
				public void onEventRunEnd(Event event) {
					if(event.isSuccess()){
						LocateManager.startLocateService(info);
					}
				}
			});
			AndroidEventManager.getInstance().pushEvent(URLUtils.AgreeLocus);
		}
		super.onClick(dialog, which);
	}
}

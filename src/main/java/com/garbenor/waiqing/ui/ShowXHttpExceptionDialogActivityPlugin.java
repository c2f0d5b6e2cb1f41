/*
 * Handles failures of one event code by showing the HTTP error's message in a dialog whose
 * listener finishes the activity. It returns true only for that code with an XHttpException;
 * anything else returns false so other handlers can take it.
 */
package com.garbenor.waiqing.ui;

import android.content.DialogInterface;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XException;
import com.garbenor.core.http.XHttpException;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class ShowXHttpExceptionDialogActivityPlugin extends ActivityPlugin<BaseActivity>
								implements BaseActivity.OnHandleXExceptionPlugin{

	private String mEventCode;
	
	public ShowXHttpExceptionDialogActivityPlugin(String eventCode){
		mEventCode = eventCode;
	}

	@Override
	public boolean onHandleXException(Event e, XException exception) {
		boolean handle = false;
		// Both conditions are needed: other event codes and non-HTTP XExceptions pass through
		// untouched.
		if(e.isEventCode(mEventCode) && exception instanceof XHttpException){
			handle = true;
			mActivity.showYesNoDialog(WUtils.getString(R.string.ok), null, exception.getMessage(), 
				0, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((BaseActivity)mActivity).finish();
					}
				});
		}
		return handle;
	}
}

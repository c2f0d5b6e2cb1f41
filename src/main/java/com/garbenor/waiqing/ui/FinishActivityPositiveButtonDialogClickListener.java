/*
 * A dialog click listener that finishes the given activity for the positive button only.
 */
package com.garbenor.waiqing.ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the screen when a dialog's positive button is pressed.
 */
public class FinishActivityPositiveButtonDialogClickListener implements DialogInterface.OnClickListener{

	private Activity mActivity;
	
	public FinishActivityPositiveButtonDialogClickListener(Activity activity){
		mActivity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Negative and neutral presses do nothing here.
		if(which == DialogInterface.BUTTON_POSITIVE){
			mActivity.finish();
		}
	}
}

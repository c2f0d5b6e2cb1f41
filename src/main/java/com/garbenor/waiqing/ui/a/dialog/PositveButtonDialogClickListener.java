package com.garbenor.waiqing.ui.a.dialog;

import android.content.DialogInterface;

/**
 * A dialog click listener that only cares about the positive button.
 */
public abstract class PositveButtonDialogClickListener implements DialogInterface.OnClickListener{

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE){
			onPositiveButtonClicked(dialog);
		}
	}
	
	public abstract void onPositiveButtonClicked(DialogInterface dialog);
}

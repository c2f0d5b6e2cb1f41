/*
 * Dialog click listener that passes clicks from one chosen button, such as
 * DialogInterface.BUTTON_POSITIVE, to onBtnClicked and ignores clicks from any other button.
 */
package com.garbenor.waiqing.ui;

import android.content.DialogInterface;

public abstract class SimpleDialogClickListener implements DialogInterface.OnClickListener{
	
	private int mButtonIndex;
	
	public SimpleDialogClickListener(int buttonIndex){
		mButtonIndex = buttonIndex;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == mButtonIndex){
			onBtnClicked(dialog);
		}
	}

	public abstract void onBtnClicked(DialogInterface dialog);
}

/*
 * Shows a text-input dialog with two controls. The close control dismisses the dialog. The OK
 * button reports a positive-button click to whichever listener is registered at that moment.
 */
package com.garbenor.waiqing.track.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.garbenor.waiqing_core.R;

public class EditTrackMoneyDialog extends Dialog{
	
	private DialogInterface.OnClickListener listener;

	/**
	 * The listener can be set after the dialog is built, because the OK handler reads this field
	 * only when it is clicked.
	 */
	public void setListener(DialogInterface.OnClickListener listener) {
		this.listener = listener;
	}

	public EditTrackMoneyDialog(Context context) {
		super(context, R.style.dialog);
		setContentView(com.garbenor.waiqing.track.R.layout.track_dalog_input_text);
		findViewById(com.garbenor.waiqing.track.R.id.close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		findViewById(com.garbenor.waiqing.track.R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no listener, OK does nothing and the dialog stays open; on OK, closing the
				// dialog is up to the listener.
				if(listener != null){
					listener.onClick(EditTrackMoneyDialog.this, DialogInterface.BUTTON_POSITIVE);
				}
			}
		});
	}


}

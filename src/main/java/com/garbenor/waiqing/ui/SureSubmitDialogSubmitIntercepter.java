/*
 * Asks for a yes/no confirmation before a FillActivity submit, using a modify prompt or an add
 * prompt depending on isModify. Submission continues only on the positive button; any other choice
 * leaves it stopped, because onInterceptSubmit always returns true.
 */
package com.garbenor.waiqing.ui;

import android.content.DialogInterface;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing_core.R;

public class SureSubmitDialogSubmitIntercepter extends ActivityPlugin<FillActivity>
							implements FillActivity.SubmitIntercepter{

	@Override
	public boolean onInterceptSubmit() {
		mActivity.showYesNoDialog(R.string.yes, R.string.no, 
			mActivity.isModify() ? R.string.clientmanage_client_modify_prompt : R.string.clientmanage_client_add_prompt, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE){
							mActivity.continueSubmit(SureSubmitDialogSubmitIntercepter.this);
						}
					}
				});
		return true;
	}
}

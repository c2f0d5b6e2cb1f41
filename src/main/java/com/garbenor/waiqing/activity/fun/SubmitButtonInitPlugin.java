package com.garbenor.waiqing.activity.fun;

import android.widget.TextView;

/**
 * A manager (XApplication.getManagers) that styles every form's submit button.
 */
public interface SubmitButtonInitPlugin {
	public void onInitSubmitButton(TextView tv);
}

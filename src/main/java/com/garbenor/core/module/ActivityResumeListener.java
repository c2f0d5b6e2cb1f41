/*
 * An AppBaseListener manager that receives a BaseActivity through onActivityResume.
 */
package com.garbenor.core.module;

import com.garbenor.core.BaseActivity;

public interface ActivityResumeListener extends AppBaseListener {
	public void onActivityResume(BaseActivity activity);
}

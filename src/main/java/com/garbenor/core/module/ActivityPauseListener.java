/*
 * An AppBaseListener manager that receives a BaseActivity through onActivityPause.
 */
package com.garbenor.core.module;

import com.garbenor.core.BaseActivity;

public interface ActivityPauseListener extends AppBaseListener {
	public void onActivityPause(BaseActivity activity);
}

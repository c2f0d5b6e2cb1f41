/*
 * An AppBaseListener manager that receives a BaseActivity through onActivityCreate.
 */
package com.garbenor.core.module;

import com.garbenor.core.BaseActivity;

public interface ActivityCreateListener extends AppBaseListener {
	public void onActivityCreate(BaseActivity activity);
}

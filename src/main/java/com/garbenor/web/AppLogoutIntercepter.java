/*
 * Listener contract whose implementations handle app logout for an activity.
 */
package com.garbenor.web;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.module.AppBaseListener;

public interface AppLogoutIntercepter extends AppBaseListener{
	
	public void logout(BaseActivity activity);
	
}

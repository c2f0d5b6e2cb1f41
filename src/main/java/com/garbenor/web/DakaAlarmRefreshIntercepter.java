/*
 * Listener whose refresh call lets a host decide, given the activity, whether to take over the
 * refresh.
 */
package com.garbenor.web;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.module.AppBaseListener;

public interface DakaAlarmRefreshIntercepter extends AppBaseListener{
	
	/**
	 * 是否拦截刷新动作
	 */
	boolean refresh(BaseActivity activity);
}

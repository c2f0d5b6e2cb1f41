package com.garbenor.waiqing;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.module.AppBaseListener;

/**
 * Adds its own parameters to the /index/login request; auto is true for a login the app makes by
 * itself.
 */
public interface LoginParamPlugin extends AppBaseListener{
	public void onAddLoginParam(RequestParams params, boolean auto);
}

package com.garbenor.waiqing.http;

import com.garbenor.core.module.AppBaseListener;
import com.garbenor.waiqing.model.LoginResult;

/**
 * Reads the login answer after each login (auto: a login the app made by itself).
 */
public interface LoginResultHandlePlugin extends AppBaseListener{
	public void onHandleLoginResult(LoginResult result, boolean auto);
}

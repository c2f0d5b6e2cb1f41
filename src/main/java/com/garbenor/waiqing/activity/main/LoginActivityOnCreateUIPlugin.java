package com.garbenor.waiqing.activity.main;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.module.AppBaseListener;

/**
 * Plugin given the login screen once its login has succeeded, before the home screen opens.
 */
public interface LoginActivityOnCreateUIPlugin extends AppBaseListener {

	public void onCreate(BaseActivity activity);
}

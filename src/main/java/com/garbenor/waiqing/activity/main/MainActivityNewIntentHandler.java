package com.garbenor.waiqing.activity.main;

import android.content.Intent;

import com.garbenor.core.module.AppBaseListener;

/**
 * Handles an intent that brings the home screen back (a notification's "jump"); true when handled.
 */
public interface MainActivityNewIntentHandler extends AppBaseListener {

	public boolean onHandleMainActivityNewIntent(MainActivity activity, Intent intent);
}

package com.garbenor.waiqing.activity.main;

/**
 * A screen shown inside the home screen that handles its own closing; true when it did.
 */
public interface MainActivityFinishFromChildIntercepter {

	public boolean onInterceptFinishFromChild(MainActivity activity);
}

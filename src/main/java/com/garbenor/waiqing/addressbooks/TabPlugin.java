package com.garbenor.waiqing.addressbooks;

import android.os.Bundle;

/**
 * A tab of the address book: its name and the screen (with its extras) it shows.
 */
public class TabPlugin {

	private final String mName;
	private final Class<?> mActivityClass;
	private Bundle mBundle;

	public TabPlugin(String name, Class<?> activityClass){
		mName = name;
		mActivityClass = activityClass;
	}

	public TabPlugin setBundle(Bundle bundle){
		mBundle = bundle;
		return this;
	}

	public String getName(){
		return mName;
	}

	public Class<?> getActivityClass(){
		return mActivityClass;
	}

	public Bundle getBundle(){
		return mBundle;
	}
}

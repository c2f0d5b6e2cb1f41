package com.garbenor.waiqing.face.plugin;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.activity.main.LoginActivityOnCreateUIPlugin;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.activity.main.MainActivityOnCreateUIPlugin;

/**
 * The face gate: after a login succeeds, the login screen gets the plugin that asks the face
 * setting and lets the login through (or asks for the face); the home screen gets the plugin that
 * checks it again. Registered when the class loads.
 */
public class FaceOnCreateUIPlugin implements LoginActivityOnCreateUIPlugin, MainActivityOnCreateUIPlugin {

	static{
		XApplication.addManager(new FaceOnCreateUIPlugin());
	}

	@Override
	public void onCreate(BaseActivity activity) {
		activity.getPluginHelper().addManager(new LoginActivityPlugin(activity));
	}

	@Override
	public void onCreate(MainActivity activity) {
		activity.getPluginHelper().addManager(new MainActivityPlugin(activity));
	}
}

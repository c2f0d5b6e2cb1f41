package com.garbenor.waiqing.face.plugin;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.activity.main.LoginActivityOnCreateUIPlugin;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.activity.main.MainActivityOnCreateUIPlugin;
import com.garbenor.waiqing.activity.main.PhotoActivityOnCreateUIPlugin;
import com.garbenor.waiqing.function.template.TempletListActivity;

/**
 * The face gate: after a login succeeds, the login screen gets the plugin that asks the face
 * setting and lets the login through (or asks for the face); the home screen gets the plugin that
 * checks it again and answers the trip screens' face check (TrackActivityPlugin); the photo
 * template list gets the photo check (PhotoActivityPlugin). Registered when the class loads.
 */
public class FaceOnCreateUIPlugin implements LoginActivityOnCreateUIPlugin, MainActivityOnCreateUIPlugin,
		PhotoActivityOnCreateUIPlugin {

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
		activity.getPluginHelper().addManager(new TrackActivityPlugin(activity));
	}

	@Override
	public void onCreate(TempletListActivity activity) {
		activity.getPluginHelper().addManager(new PhotoActivityPlugin(activity));
	}
}

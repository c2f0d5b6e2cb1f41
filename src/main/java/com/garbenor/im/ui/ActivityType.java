package com.garbenor.im.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * The kinds of chat screens: 1 the chat with one user.
 */
public class ActivityType {

	public static final int Single = 1;

	public static void launchChatActivity(Activity activity, int activityType, String id, String name){
		if(activityType == Single){
			Intent intent = new Intent(activity, ChatActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("name", name);
			activity.startActivity(intent);
		}
	}
}

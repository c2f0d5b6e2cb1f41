package com.garbenor.im.recentchat;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.module.AppBaseListener;

/**
 * Opens the screen of a recent chat it knows; true when it did.
 */
public interface RecentChatLaunchPlugin extends AppBaseListener{

	public boolean onLaunchRecentChat(BaseActivity activity, RecentChat recentChat);
}

package com.garbenor.im.recentchat;

import com.garbenor.core.IDObject;

/**
 * One entry of the recent chats: a conversation (id: the other user, or a system conversation's
 * constant id) with its name, last message text and time, unread count, and what its handlers keep
 * for it (extraObj).
 */
public class RecentChat extends IDObject{

	private static final long serialVersionUID = 1L;

	private String mName;
	private String mContent;
	private long mTime;
	private int mUnreadMessageCount;
	private int mActivityType;
	private Object mExtraObj;

	public RecentChat(String id) {
		super(id);
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	/** In milliseconds. */
	public long getTime() {
		return mTime;
	}

	public void setTime(long time) {
		mTime = time;
	}

	public int getUnreadMessageCount() {
		return mUnreadMessageCount;
	}

	public void setUnreadMessageCount(int count) {
		mUnreadMessageCount = count;
	}

	/** The kind of screen the conversation opens in (ActivityType). */
	public int getActivityType() {
		return mActivityType;
	}

	public void setActivityType(int activityType) {
		mActivityType = activityType;
	}

	public Object getExtraObj() {
		return mExtraObj;
	}

	public void setExtraObj(Object extraObj) {
		mExtraObj = extraObj;
	}
}

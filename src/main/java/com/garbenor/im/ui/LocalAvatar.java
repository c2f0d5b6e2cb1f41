package com.garbenor.im.ui;

import java.util.HashMap;

/**
 * The avatar pictures of the system conversations, by conversation id.
 */
public class LocalAvatar {

	private static final HashMap<String, Integer> sMapIdToResId = new HashMap<String, Integer>();

	public static synchronized void registerAvatarResId(String id, int resId){
		sMapIdToResId.put(id, resId);
	}

	/** The picture of the conversation, or 0 when it has none of its own. */
	public static synchronized int getAvatarResId(String id){
		Integer resId = sMapIdToResId.get(id);
		return resId == null ? 0 : resId;
	}
}

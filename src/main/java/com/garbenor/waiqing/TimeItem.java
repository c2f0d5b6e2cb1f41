package com.garbenor.waiqing;

import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDB;

/**
 * A time (a long) stored under an id, for the logged-in user (the id is kept after the user's).
 * An id never saved reads as 0.
 */
public class TimeItem extends IDObject{
	private static final long serialVersionUID = 1L;

	public long mTime;

	public TimeItem(String id, long time) {
		super(id);
		mTime = time;
	}

	public static void saveTime(String id, long time){
		XDB.getInstance().updateOrInsert(new TimeItem(DBVersion.userId(id), time), true);
	}

	public static long readTime(String id){
		TimeItem item = XDB.getInstance().readById(DBVersion.userId(id), TimeItem.class, true);
		return item == null ? 0 : item.mTime;
	}
}

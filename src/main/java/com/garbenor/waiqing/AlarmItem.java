package com.garbenor.waiqing;

import com.garbenor.core.IDObject;

import java.util.HashMap;

/**
 * A reminder set for a time (milliseconds), with the extras its alarm hands back
 * (AlarmItemManger).
 */
public class AlarmItem extends IDObject {

	private static final long serialVersionUID = 1L;

	public long mTime;

	public HashMap<String, String> mExtras = new HashMap<String, String>();

	public AlarmItem(String id, long time) {
		super(id);
		mTime = time;
	}
}

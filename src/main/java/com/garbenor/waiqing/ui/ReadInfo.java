package com.garbenor.waiqing.ui;

import com.garbenor.core.IDObject;

/**
 * The highest item id a user has seen under one key (a user or department), stored with XDB, so
 * a list can mark what is new since.
 */
public class ReadInfo extends IDObject{
	private static final long serialVersionUID = 1L;

	public long mReadedId;
	
	public long mReadedStarId;
	
	public ReadInfo(String id, long readedId){
		super(id);
		mReadedId = readedId;
	}
	
	public long getReadedId(){
		return mReadedId;
	}
	
	/**
	 * True when nothing newer than the seen id exists.
	 */
	public static boolean hasRead(long maxId, long readedId){
		return maxId <= readedId;
	}
}

package com.garbenor.waiqing.ui.a.filteritem;

import java.io.Serializable;

/**
 * The find settings of one filter item: its place among the items, whether it is shown
 * (0 shown, 1 hidden), its type and an extra object, stored per find screen (FilterItemDBHelper).
 */
public class FilterItemInfo implements Serializable{
	private static final long serialVersionUID = 1L;

	private String	mId;
	private String	mName;
	public int		mPosition;
	public int		mVisible;
	public int		mType;
	public Serializable mExtObj;
	
	public FilterItemInfo(String id, String name){
		mId = id;
		mName = name;
	}
	
	public String getId(){
		return mId;
	}
	
	public String getName(){
		return mName;
	}
	
	public void setName(String name){
		mName = name;
	}
}

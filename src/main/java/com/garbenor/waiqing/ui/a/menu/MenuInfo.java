package com.garbenor.waiqing.ui.a.menu;

import com.garbenor.core.IDObject;

/**
 * One entry of a drop-down menu: its id, its name in the menu and a short name for the place the
 * menu opens from (e.g. a sort label).
 */
public class MenuInfo extends IDObject{
	private static final long serialVersionUID = 1L;

	private String mName;
	private String mSubName;
	
	public MenuInfo(String id){
		super(id);
	}
	
	public MenuInfo(String id, String name){
		super(id);
		mName = name;
	}
	
	public MenuInfo(String id, String name, String subName){
		super(id);
		mName = name;
		mSubName = subName;
	}
	
	public MenuInfo setName(String name){
		mName = name;
		return this;
	}
	
	public String getName(){
		return mName;
	}
	
	public MenuInfo setSubName(String subName){
		mSubName = subName;
		return this;
	}
	
	/**
	 * The short name, or the name when there is none.
	 */
	public String getSubName(){
		return mSubName == null ? mName : mSubName;
	}
}

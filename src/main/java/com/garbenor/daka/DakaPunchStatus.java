/*
 * Lists five punch exceptions, each pairing the id the server sends with a Chinese display name.
 * fromString looks a status up by that id.
 */
package com.garbenor.daka;

public enum DakaPunchStatus{
	
	MISSED("queka","缺卡"), LATE("late", "迟到"), LEAVE_EARLY("early","早退"), TIME_ERROR("time_error", "时间异常"), 
	LOCATION_ERROR("location_error", "位置异常"); 
	
	private String name;
	// 服务器返回的字符串
	private String id;
	
	private DakaPunchStatus(String id,String name){
		this.name = name;
		this.id = id;
	}
	
	public String getName(){
		return name;
	}
	/**
	 * Returns null when no id matches; a null id throws NullPointerException.
	 */
	public static DakaPunchStatus fromString(String id){
		
		for(DakaPunchStatus status : values()){
			if(id.equals(status.id)) return status;
		}
		return null;
	}

}

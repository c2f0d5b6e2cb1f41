package com.garbenor.waiqing.ui.a.filteritem;

import com.garbenor.waiqing.WQApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the look types a user may pick, with the values a list sends for them: a leader sees
 * all staff, his own and his subordinates' records; everyone else just his own.
 */
public class SimpleLookTypeGenerator {

	private String mAllHttpValue = "-1";
	private String mMeHttpValue = "";
	private String mSubHttpValue = "0";
	
	public SimpleLookTypeGenerator setAllHttpValue(String value){
		mAllHttpValue = value;
		return this;
	}
	
	public SimpleLookTypeGenerator setMeHttpValue(String value){
		mMeHttpValue = value;
		return this;
	}
	
	public SimpleLookTypeGenerator setSubHttpValue(String value){
		mSubHttpValue = value;
		return this;
	}
	
	public List<LookType> generateLookTypes(){
		List<LookType> list = new ArrayList<LookType>();
		if(WQApplication.isLeader()){
			list.add(new LookType.AllLookType().setHttpValue(mAllHttpValue));
			list.add(new LookType.MeLookType().setHttpValue(mMeHttpValue));
			list.add(new LookType.SubordinateLookType().setHttpValue(mSubHttpValue));
		}else{
			list.add(new LookType.MeLookType().setHttpValue(mMeHttpValue));
		}
		return list;
	}
}

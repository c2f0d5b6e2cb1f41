package com.garbenor.waiqing.ui.a.filteritem;

import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * Whose records a list shows (all staff, mine, my subordinates', or mine and theirs), with the
 * name the look-range filter shows for it and the value it sends.
 */
public abstract class LookType {
	
	private String mName;
	private String mHttpValue;
	
	protected LookType(String name){
		mName = name;
	}
	
	/**
	 * The id of the option in the look-range filter.
	 */
	public abstract String getId();
	
	public String getName(){
		return mName;
	}
	
	public LookType setName(String name){
		mName = name;
		return this;
	}
	
	public String getHttpValue(){
		return mHttpValue;
	}
	
	public LookType setHttpValue(String value){
		mHttpValue = value;
		return this;
	}
	
	public static class AllLookType extends LookType{
		public AllLookType(){
			super(WUtils.getString(R.string.all_staff));
		}

		@Override
		public String getId() {
			return "all";
		}
	}
	
	public static class MeLookType extends LookType{
		public MeLookType(){
			super(WUtils.getString(R.string.lists_look_me));
		}

		@Override
		public String getId() {
			return "me";
		}
	}
	
	public static class SubordinateLookType extends LookType{
		public SubordinateLookType(){
			super(WUtils.getString(R.string.lists_look_sub));
		}

		@Override
		public String getId() {
			return "sub";
		}
	}
	
	public static class SubordinateAndMeLookType extends LookType{
		public SubordinateAndMeLookType(){
			super(WUtils.getString(R.string.lists_look_sub_and_me));
		}

		@Override
		public String getId() {
			return "sub_me";
		}
	}
}

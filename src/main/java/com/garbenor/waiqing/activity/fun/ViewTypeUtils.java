package com.garbenor.waiqing.activity.fun;

/**
 * What a user's view type (Auth.getViewType) lets the user see: 1 all, the user's own and the
 * subordinates'; 2 the user's own and the subordinates'; 4 and 5 all and the user's own; any
 * other (3) only the user's own.
 */
public class ViewTypeUtils {

	public static boolean isAll(int viewType){
		return viewType == 1 || viewType == 4 || viewType == 5;
	}
	
	public static boolean isSub(int viewType){
		return viewType == 2;
	}
	
	public static boolean needAllLookType(int viewType){
		return isAll(viewType);
	}
	
	/**
	 * Whether the subordinates are a range of their own beside "all".
	 */
	public static boolean needSubLookType(int viewType){
		return viewType == 1;
	}
}

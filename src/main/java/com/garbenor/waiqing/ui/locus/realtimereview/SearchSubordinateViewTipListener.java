/*
 * Reports whether the user has chosen subordinates to filter by.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

public interface SearchSubordinateViewTipListener {

	/**
	 * 用户是否选择了下属
	 */
	public boolean hasselectedusers();
	
}

package com.garbenor.waiqing.ui.locus;

/**
 * The track screens of one colleague.
 */
public class LocateUserActivityPlugin {

	/**
	 * A screen showing one colleague's track: whose it is.
	 */
	public static interface LocateUserInterface {
		String getUserId_2();

		String getUserName();
	}
}

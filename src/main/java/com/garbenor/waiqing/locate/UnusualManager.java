package com.garbenor.waiqing.locate;

import com.garbenor.core.FileLogger;

/**
 * Counts the location failures in a row; a success resets the count.
 */
public class UnusualManager {

	private static int sErrorCount;

	public static void onLocateErrorCheck(boolean error){
		if(error){
			sErrorCount++;
			FileLogger.getInstance("locate").log("locate error count:" + sErrorCount);
		}else{
			sErrorCount = 0;
		}
	}

	public static int getErrorCount(){
		return sErrorCount;
	}
}

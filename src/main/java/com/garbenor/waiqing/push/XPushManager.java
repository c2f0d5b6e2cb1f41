package com.garbenor.waiqing.push;

/**
 * The app's push start: the delay after which the push service is started once the app has left
 * the IM connection (3 minutes; the test switch "background_push" sets 1 s).
 */
public class XPushManager {

	private static long sStartPushDelayTime = 3 * 60 * 1000;

	public static void setStartPushDelayTime(long time){
		sStartPushDelayTime = time;
	}
}

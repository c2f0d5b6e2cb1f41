/*
 * Stand-in for the Baidu location SDK (com.baidu.location), a location device service: the
 * receiver of location fixes.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {

	public abstract void onReceiveLocation(BDLocation location);
}

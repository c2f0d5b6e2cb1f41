/*
 * Stand-in for ShareSDK (cn.sharesdk), an outside share service: a share platform, known by its
 * name.
 */
package cn.sharesdk.framework;

public abstract class Platform {

	public abstract String getName();
}

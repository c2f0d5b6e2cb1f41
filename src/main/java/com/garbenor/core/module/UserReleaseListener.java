/*
 * An AppBaseListener manager that receives a user id through onUserRelease.
 */
package com.garbenor.core.module;

public interface UserReleaseListener extends AppBaseListener {
	public void onUserRelease(String userId);
}

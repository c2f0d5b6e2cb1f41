/*
 * An AppBaseListener manager that receives a user id and an autoLogin flag.
 */
package com.garbenor.core.module;

public interface UserInitialListener extends AppBaseListener {
	public void onUserInitial(String userId, boolean autoLogin);
}

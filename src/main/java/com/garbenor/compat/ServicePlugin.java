package com.garbenor.compat;

import android.content.Intent;

/**
 * A service part that is attached to its FocegroundService, handles the start commands of the
 * action it is registered for, and is told when the service is destroyed.
 */
public interface ServicePlugin extends ServiceBsaePlugin {

	public void onAttachService(FocegroundService service);

	/**
	 * True when the plugin handled the command.
	 */
	public boolean onStartCommand(Intent intent, int flags, int startId);

	public void onServiceDestory();
}

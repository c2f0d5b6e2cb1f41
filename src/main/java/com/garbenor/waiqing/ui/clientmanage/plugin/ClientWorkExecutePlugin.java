package com.garbenor.waiqing.ui.clientmanage.plugin;

/**
 * Registered under a client function id: a work (visit, inspection...) that can be started from a
 * client's "do work" screen.
 */
public interface ClientWorkExecutePlugin {
	
	/**
	 * The function id of the work, or empty when it offers none for this client function.
	 */
	public String getExecuteWorkFunId(String clientFunId);
	
	/**
	 * Whether the work may start for a client that has not passed verification.
	 */
	public boolean ignoreVerify();
	
	/**
	 * The screen that starts the work, or null for the work function's own fill screen.
	 */
	public Class<?> getExecuteWorkActivityClass(String clientFunId);
}

/*
 * Contract for a state run by StateMachine, with enter, exit, halt, resume and timeout hooks, a
 * name and message handling.
 */
package com.garbenor.waiqing.locate.util;

import android.os.Message;

public interface IState {
	
	public void onEnter();
	public void onExit();
	
	public String getName();
	public void onHalt();
	public void onResume();
	public void onTimeout(); 
	
	public boolean processMessage(Message msg);
}

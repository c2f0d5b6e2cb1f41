package com.garbenor.waiqing.ui.clientterminal;

/**
 * The app-wide plugin that the terminal order function keeps loaded (manageAppPlugin). One
 * instance is shared.
 */
public class TerminalFunctionSwitchProvider {

	private static TerminalFunctionSwitchProvider sInstance;

	public static TerminalFunctionSwitchProvider getInstance() {
		if(sInstance == null){
			sInstance = new TerminalFunctionSwitchProvider();
		}
		return sInstance;
	}
}

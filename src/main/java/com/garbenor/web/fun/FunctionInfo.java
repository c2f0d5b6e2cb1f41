/*
 * Holds a function's id, its display name and the launcher that opens it.
 */
package com.garbenor.web.fun;

import android.app.Activity;

public class FunctionInfo {

	public String funId;
	public String funName;
	public FunLauncher funLauncher;
	
	public FunctionInfo(String funId,Class<? extends Activity> cls){
		// With no name given, the id is also used as the name.
		this(funId,funId,cls);
	}
	
	public FunctionInfo(String funId,String funName,Class<? extends Activity> cls){
		// Wraps the Activity class in a FunActivityLauncher.
		this(funId,funName,new FunActivityLauncher(cls));
	}
	
	public FunctionInfo(String funId,String funName,FunLauncher fLauncher){
		this.funId = funId;
		this.funName = funName;
		this.funLauncher = fLauncher;
	}
	
	
	
}

/*
 * Carries an AMap error code and an optional message as a MapException; both constructors apply
 * the same code remapping before storing the code.
 */
package com.garbenor.map.impl.gd;

import com.garbenor.map.MapException;

public class GDMapException extends MapException{

	private static final long serialVersionUID = 1L;
	
	private int mErrorCode;
	private String mErrorInfo;
	
	public GDMapException(int errorCode){
		// AMap error codes 12 and 20 are reported as code 31
		if(errorCode == 12 
				|| errorCode == 20){
			errorCode = 31;
		}
		mErrorCode = errorCode;
	}
	
	public GDMapException(int errorCode,String errorInfo){
		if(errorCode == 12 
				|| errorCode == 20){
			errorCode = 31;
		}
		mErrorCode = errorCode;
		mErrorInfo = errorInfo;
	}

	@Override
	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public String getErrorInfo() {
		// Null when the one-argument constructor was used.
		return mErrorInfo;
	}

}

/*
 * Map exception carrying a Tencent-side error code and an optional description. The one-argument
 * constructor leaves the description null.
 */
package com.garbenor.map.impl.tencent;

import com.garbenor.map.MapException;

public class TXMapException extends MapException{
	
	private static final long serialVersionUID = 1L;
	private int mErrorCode;
	private String mErrorInfo;
	
	public TXMapException(int errorCode) {
		this.mErrorCode = errorCode;
	}


	public TXMapException(int errorCode, String mErrorInfo) {
		this.mErrorCode = errorCode;
		this.mErrorInfo = mErrorInfo;
	}
	
	@Override
	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public String getErrorInfo() {
		return this.mErrorInfo;
	}
	
}

package com.garbenor.map;

/**
 * A location or map failure, with the provider's error code and message.
 */
public abstract class MapException extends Exception {

	private static final long serialVersionUID = 1L;

	public abstract int getErrorCode();

	public abstract String getErrorInfo();
}

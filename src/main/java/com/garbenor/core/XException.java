package com.garbenor.core;

/**
 * An exception whose message is meant for the user (BaseActivity shows it).
 */
public class XException extends Exception {

	private static final long serialVersionUID = 1L;

	public XException(String message) {
		super(message);
	}
}

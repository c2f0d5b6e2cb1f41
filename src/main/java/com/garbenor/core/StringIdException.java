package com.garbenor.core;

/**
 * An XException whose message is a string resource.
 */
public class StringIdException extends XException {

	private static final long serialVersionUID = 1L;

	private final int mStringId;

	public StringIdException(int stringId) {
		super(XApplication.getApplication().getString(stringId));
		mStringId = stringId;
	}

	public int getStringId() {
		return mStringId;
	}
}

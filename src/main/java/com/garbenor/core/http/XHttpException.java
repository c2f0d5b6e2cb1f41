package com.garbenor.core.http;

import com.garbenor.core.XException;

import org.json.JSONObject;

/**
 * The server's refusal: a response carrying a non-zero "errorid", with "error" as the message
 * for the user. The whole response stays at hand (getJSONObjectWrapper) for errors that carry
 * more (an id, a list of bad values).
 */
public class XHttpException extends XException {

	private static final long serialVersionUID = 1L;

	public static class JSONObjectWrapper {
		private final JSONObject mJSONObject;

		JSONObjectWrapper(JSONObject jo) {
			mJSONObject = jo;
		}

		public JSONObject getJSONObject() {
			return mJSONObject;
		}
	}

	private final int		mErrorId;
	private final transient JSONObjectWrapper mWrapper;

	public XHttpException(int errorId, String message) {
		this(errorId, message, new JSONObject());
	}

	public XHttpException(int errorId, String message, JSONObject response) {
		super(message);
		mErrorId = errorId;
		mWrapper = new JSONObjectWrapper(response);
	}

	public int getErrorId() {
		return mErrorId;
	}

	public JSONObjectWrapper getJSONObjectWrapper() {
		return mWrapper;
	}
}

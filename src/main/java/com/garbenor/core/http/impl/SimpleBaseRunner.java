package com.garbenor.core.http.impl;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.http.XHttpRunner;

/**
 * An XHttpRunner for one url (mUrl), which is also the event code it is registered under.
 */
public abstract class SimpleBaseRunner extends XHttpRunner {

	protected final String mUrl;

	public SimpleBaseRunner(String url) {
		mUrl = url;
	}

	/**
	 * Registers this runner for the event code mUrl.
	 */
	public SimpleBaseRunner register() {
		AndroidEventManager.getInstance().registerEventRunner(mUrl, this);
		return this;
	}
}

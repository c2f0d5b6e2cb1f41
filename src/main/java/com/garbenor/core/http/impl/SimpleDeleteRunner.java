package com.garbenor.core.http.impl;

/**
 * Deletes the item whose id is the event's String param (posted as "id").
 */
public class SimpleDeleteRunner extends SimpleIdRunner {

	public SimpleDeleteRunner(String url) {
		super(url);
	}
}

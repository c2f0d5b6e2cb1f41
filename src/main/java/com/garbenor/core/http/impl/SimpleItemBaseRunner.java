package com.garbenor.core.http.impl;

/**
 * A SimpleBaseRunner whose response is read into items of mItemClass.
 */
public abstract class SimpleItemBaseRunner extends SimpleBaseRunner {

	protected final Class<?> mItemClass;

	public SimpleItemBaseRunner(String url, Class<?> itemClass) {
		super(url);
		mItemClass = itemClass;
	}
}

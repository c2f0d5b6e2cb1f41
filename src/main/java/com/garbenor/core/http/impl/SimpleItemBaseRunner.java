package com.garbenor.core.http.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * A SimpleBaseRunner whose response is read into items of mItemClass; more lists (by json key)
 * and more objects (read from the whole response) may be asked for.
 */
public abstract class SimpleItemBaseRunner extends SimpleBaseRunner {

	protected final Class<?>		mItemClass;
	protected final List<String>	mListItemKeys = new ArrayList<String>();
	protected final List<Class<?>>	mListItemClasses = new ArrayList<Class<?>>();
	protected final List<Class<?>>	mItemClasses = new ArrayList<Class<?>>();

	public SimpleItemBaseRunner(String url, Class<?> itemClass) {
		super(url);
		mItemClass = itemClass;
	}

	/**
	 * Also returns the list under key, of itemClass.
	 */
	public SimpleItemBaseRunner addListItemClass(String key, Class<?> itemClass) {
		mListItemKeys.add(key);
		mListItemClasses.add(itemClass);
		return this;
	}

	/**
	 * Also returns the whole response read into one itemClass.
	 */
	public SimpleItemBaseRunner addItemClass(Class<?> itemClass) {
		mItemClasses.add(itemClass);
		return this;
	}
}

/*
 * Adds a display name to an id, but equals and hashCode still come from IDObject, so two objects
 * with one id and different names are equal.
 */
package com.garbenor.core;

import com.garbenor.utils.JsonAnnotation;

/**
 * An IDObject with a name to show.
 */
public class NameObject extends IDObject {

	private static final long serialVersionUID = 1L;

	@JsonAnnotation(jsonKey = "name")
	private String mName;

	public NameObject(String id) {
		super(id);
	}

	public NameObject(String id, String name) {
		super(id);
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	/**
	 * Returns null when no name was set.
	 */
	@Override
	public String toString() {
		return mName;
	}
}

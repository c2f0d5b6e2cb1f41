package com.garbenor.core;

import java.io.Serializable;

/**
 * An object known by its id: two IDObjects with the same id are equal. XDB keeps them by id.
 */
public class IDObject implements Serializable, IDProtocol {

	private static final long serialVersionUID = 1L;

	private String mId;

	public IDObject(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof IDObject) {
			String id = ((IDObject) o).getId();
			return mId == null ? id == null : mId.equals(id);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return mId == null ? 0 : mId.hashCode();
	}
}

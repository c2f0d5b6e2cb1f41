package com.garbenor.adapter;

/**
 * Something that can be shown or hidden, such as an adapter whose rows disappear while it is
 * hidden.
 */
public interface Hideable {

	public void setIsShow(boolean show);

	public boolean isShow();
}

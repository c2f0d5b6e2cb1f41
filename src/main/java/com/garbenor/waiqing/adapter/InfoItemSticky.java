package com.garbenor.waiqing.adapter;

/**
 * A row view provider of a form that asks to stay at the top of the list while the list scrolls.
 */
public interface InfoItemSticky {
	public boolean isSticky();
}

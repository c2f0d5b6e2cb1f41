package com.garbenor.map;

/**
 * Something drawn on the map that can be shown, hidden and removed.
 */
public interface XMapItem {
	public void setVisible(boolean visible);
	public boolean isVisible();
	public void remove();
}

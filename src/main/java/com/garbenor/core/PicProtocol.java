package com.garbenor.core;

/**
 * Something with a picture (its url or path).
 */
public interface PicProtocol {
	public String getPic();
}

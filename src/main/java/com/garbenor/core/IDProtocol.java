package com.garbenor.core;

/**
 * Something known by an id.
 */
public interface IDProtocol {
	public String getId();
}

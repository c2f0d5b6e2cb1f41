package com.garbenor.core;

import java.util.HashMap;

/**
 * Holds one implementation per interface type, set by the owner and looked up by its users.
 */
public class InterfaceHelper {

	private final HashMap<Class<?>, Object> mMapClsToInterface = new HashMap<Class<?>, Object>();

	public <T> void setInterface(Class<T> cls, T impl) {
		mMapClsToInterface.put(cls, impl);
	}

	/**
	 * The implementation set for cls, or null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getInterface(Class<T> cls) {
		return (T) mMapClsToInterface.get(cls);
	}
}

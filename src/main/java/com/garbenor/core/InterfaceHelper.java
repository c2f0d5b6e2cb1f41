package com.garbenor.core;

import java.util.HashMap;

/**
 * Holds one implementation per interface type, set by the owner and looked up by its users.
 */
public class InterfaceHelper {

	private final HashMap<Class<?>, Object> mMapClsToInterface = new HashMap<Class<?>, Object>();

	private final HashMap<String, Object> mMapNameToInterface = new HashMap<String, Object>();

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

	/**
	 * One of several implementations of cls, told apart by name.
	 */
	public <T> void setInterface(Class<T> cls, String name, T impl) {
		mMapNameToInterface.put(cls.getName() + "/" + name, impl);
	}

	/**
	 * The implementation of cls set under name, or null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getInterface(Class<T> cls, String name) {
		return (T) mMapNameToInterface.get(cls.getName() + "/" + name);
	}
}

package com.garbenor.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of managers (plugins, listeners) found again by type, in the order they were added.
 */
public class PluginHelper<BaseInterface> {

	private final List<BaseInterface>				mManagers = new ArrayList<BaseInterface>();
	private final Map<Class<?>, Collection<?>>		mCache = new HashMap<Class<?>, Collection<?>>();

	public synchronized void addManager(BaseInterface manager) {
		if (manager == null || mManagers.contains(manager)) {
			return;
		}
		mManagers.add(manager);
		mCache.clear();
	}

	/**
	 * Adds the manager before all others (it is found first).
	 */
	public synchronized void addManagerAtHead(BaseInterface manager) {
		if (manager == null || mManagers.contains(manager)) {
			return;
		}
		mManagers.add(0, manager);
		mCache.clear();
	}

	public synchronized void removeManager(BaseInterface manager) {
		if (mManagers.remove(manager)) {
			mCache.clear();
		}
	}

	/**
	 * The managers that are instances of cls; a snapshot, so the caller may add or remove managers
	 * while going through it.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> Collection<T> getManagers(Class<T> cls) {
		Collection<T> ret = (Collection<T>) mCache.get(cls);
		if (ret == null) {
			List<T> list = new ArrayList<T>();
			for (BaseInterface m : mManagers) {
				if (cls.isInstance(m)) {
					list.add((T) m);
				}
			}
			ret = Collections.unmodifiableList(list);
			mCache.put(cls, ret);
		}
		return ret;
	}

	/**
	 * The last added manager of type cls, or null.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> T getLastManager(Class<T> cls) {
		for (int i = mManagers.size() - 1; i >= 0; i--) {
			if (cls.isInstance(mManagers.get(i))) {
				return (T) mManagers.get(i);
			}
		}
		return null;
	}

	public synchronized void clear() {
		mManagers.clear();
		mCache.clear();
	}
}

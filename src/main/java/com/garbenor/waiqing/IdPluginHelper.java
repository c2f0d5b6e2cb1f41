/*
 * Registry that maps a string id to any number of plugins and caches lookup results per (id,
 * class) pair. Every method synchronizes on the helper. Any registration change clears the whole
 * cache, so the next getIdPlugins call rebuilds filtered lists from the current registrations.
 */
package com.garbenor.waiqing;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.collections4.map.MultiValueMap;

public class IdPluginHelper<BaseInterface> {

	private MultiValueMap<String, BaseInterface> mRegisteredMapIdToPlugins;
	private MultiKeyMap<Object,Collection<?>> mRegisteredCacheIdPlugins;
	
	public IdPluginHelper(){
		mRegisteredMapIdToPlugins = new MultiValueMap<String, BaseInterface>();
		mRegisteredCacheIdPlugins = new MultiKeyMap<Object, Collection<?>>();
	}
	
	public final synchronized void registerIdPlugin(String id,BaseInterface plugin){
		// A null plugin, or a pair that is already registered, is ignored. A plugin therefore
		// appears once per id, and the cache survives the repeated call.
		if (plugin == null || mRegisteredMapIdToPlugins.containsValue(id, plugin)) {
			return;
		}
		mRegisteredMapIdToPlugins.put(id, plugin);
		mRegisteredCacheIdPlugins.clear();
	}
	
	public final synchronized void unregisterIdPlugin(String id,BaseInterface plugin){
		// The cache is cleared only when a mapping was actually removed.
		if (plugin != null && mRegisteredMapIdToPlugins.removeMapping(id, plugin)) {
			mRegisteredCacheIdPlugins.clear();
		}
	}
	
	@SuppressWarnings("unchecked")
	public final synchronized <T extends BaseInterface> Collection<T> getIdPlugins(String id,Class<T> cls){
		// The cached list is returned directly, so every caller gets the same instance for this id
		// and class until the next change. Empty results are cached as well, so an id with no
		// plugins is not scanned again.
		Collection<T> result = (Collection<T>) mRegisteredCacheIdPlugins.get(id, cls);
		if(result == null){
			result = new ArrayList<T>();
			mRegisteredCacheIdPlugins.put(id, cls, result);
			Collection<BaseInterface> col = mRegisteredMapIdToPlugins.getCollection(id);
			if(col == null || col.size() <= 0){
				return result;
			}
			for (BaseInterface p : col) {
				if(cls.isInstance(p)){
					result.add((T)p);
				}
			}
		}
		return result;
	}
}

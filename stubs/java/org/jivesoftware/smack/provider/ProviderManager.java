/*
 * Replacement for the patched Smack provider classes (org.jivesoftware.smack.provider): the
 * registry of extension providers, by element name and namespace.
 */
package org.jivesoftware.smack.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProviderManager {

	private static final ProviderManager sInstance = new ProviderManager();

	private final Map<String, Object> mExtensionProviders = new ConcurrentHashMap<String, Object>();

	public static ProviderManager getInstance() {
		return sInstance;
	}

	public void addExtensionProvider(String elementName, String namespace, Object provider) {
		mExtensionProviders.put(key(elementName, namespace), provider);
	}

	public Object getExtensionProvider(String elementName, String namespace) {
		return mExtensionProviders.get(key(elementName, namespace));
	}

	private static String key(String elementName, String namespace) {
		return elementName + "#" + (namespace == null ? "" : namespace);
	}
}

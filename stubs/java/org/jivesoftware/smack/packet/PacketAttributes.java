/*
 * Replacement for the patched Smack packet classes (org.jivesoftware.smack.packet) that the app's
 * XMPP code reads: the XML attributes of a packet element, in their order.
 */
package org.jivesoftware.smack.packet;

import java.util.LinkedHashMap;
import java.util.Map;

public class PacketAttributes {

	private final Map<String, String> mValues = new LinkedHashMap<String, String>();

	public String getAttributeValue(String name) {
		return mValues.get(name);
	}

	public Iterable<String> getAttributeNames() {
		return mValues.keySet();
	}

	public void setAttributeValue(String name, String value) {
		mValues.put(name, value);
	}
}

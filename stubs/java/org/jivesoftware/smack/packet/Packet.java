/*
 * Replacement for the patched Smack packet classes (org.jivesoftware.smack.packet): an XMPP
 * packet with its sender and its extension elements.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;

public abstract class Packet {

	private String mFrom;
	private final List<PacketExtension> mExtensions = new ArrayList<PacketExtension>();

	public String getFrom() {
		return mFrom;
	}

	public void setFrom(String from) {
		mFrom = from;
	}

	public void addExtension(PacketExtension extension) {
		mExtensions.add(extension);
	}

	public PacketExtension getExtension(String elementName, String namespace) {
		for (PacketExtension extension : mExtensions) {
			if (elementName.equals(extension.getElementName()) && namespace.equals(extension.getNamespace())) {
				return extension;
			}
		}
		return null;
	}
}

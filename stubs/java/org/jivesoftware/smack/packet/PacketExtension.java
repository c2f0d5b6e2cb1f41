/*
 * Replacement for the patched Smack packet classes (org.jivesoftware.smack.packet): an extension
 * element carried by a packet, known by its element name and namespace.
 */
package org.jivesoftware.smack.packet;

public interface PacketExtension {

	String getElementName();

	String getNamespace();
}

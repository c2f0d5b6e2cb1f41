/*
 * Replacement for the patched Smack packet classes (org.jivesoftware.smack.packet): the "event"
 * extension of a message, with its attributes (mAttris: kind, type, subtype...) and its text.
 */
package org.jivesoftware.smack.packet;

public class MessageEvent implements PacketExtension {

	public static final String ELEMENT_NAME = "event";
	public static final String NAMESPACE = "jabber:client";

	public final PacketAttributes mAttris = new PacketAttributes();

	private String mContent;

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}
}

/*
 * Replacement for the patched Smack packet classes (org.jivesoftware.smack.packet): a message
 * packet. The patch keeps every attribute of the message element and of each body element, for
 * the app's own attributes (nick, json, payload...).
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;

public class Message extends Packet {

	public final PacketAttributes attributes = new PacketAttributes();

	final List<Body> mBodies = new ArrayList<Body>();

	public void addBody(Body body) {
		mBodies.add(body);
	}

	/** The bodies, in their order. */
	public List<Body> getBodies() {
		return mBodies;
	}

	/** The text of the first body, or null when the message has none. */
	public String getBody() {
		return mBodies.isEmpty() ? null : mBodies.get(0).getMessage();
	}

	public static class Body {

		public final PacketAttributes attributes = new PacketAttributes();

		private final String mMessage;

		public Body(String message) {
			mMessage = message;
		}

		public String getMessage() {
			return mMessage;
		}
	}
}

/*
 * Replacement for the patched Smack util classes (org.jivesoftware.smack.util): parses a message
 * element into a Message, keeping all its attributes and its bodies' attributes; child elements
 * with a registered extension provider become extensions, other children are skipped.
 */
package org.jivesoftware.smack.util;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketAttributes;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class PacketParserUtils {

	/** The parser stands on the message start tag; it is left on the message end tag. */
	public static Packet parseMessage(XmlPullParser parser) throws Exception {
		Message message = new Message();
		readAttributes(parser, message.attributes);
		message.setFrom(message.attributes.getAttributeValue("from"));
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				String namespace = parser.getNamespace();
				if ("body".equals(name)) {
					PacketAttributes attributes = new PacketAttributes();
					readAttributes(parser, attributes);
					Message.Body body = new Message.Body(parser.nextText());
					copy(attributes, body.attributes);
					message.addBody(body);
				} else {
					Object provider = ProviderManager.getInstance().getExtensionProvider(name, namespace);
					if (provider instanceof PacketExtensionProvider) {
						message.addExtension(((PacketExtensionProvider) provider).parseExtension(parser));
					} else {
						skip(parser);
					}
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return message;
	}

	private static void readAttributes(XmlPullParser parser, PacketAttributes attributes) {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			attributes.setAttributeValue(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
	}

	private static void copy(PacketAttributes from, PacketAttributes to) {
		for (String name : from.getAttributeNames()) {
			to.setAttributeValue(name, from.getAttributeValue(name));
		}
	}

	private static void skip(XmlPullParser parser) throws Exception {
		int depth = parser.getDepth();
		int eventType;
		do {
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT
				&& !(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth));
	}
}

/*
 * Replacement for the patched Smack provider classes (org.jivesoftware.smack.provider): parses one
 * extension element. The parser stands on the element's start tag and is left on its end tag.
 */
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

public interface PacketExtensionProvider {

	PacketExtension parseExtension(XmlPullParser parser) throws Exception;
}

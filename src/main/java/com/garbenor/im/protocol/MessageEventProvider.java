/*
 * Turns the event element into a MessageEvent: copies every attribute, then reads forward, joining
 * all text inside it, nested elements' text included.
 */
package com.garbenor.im.protocol;

import org.jivesoftware.smack.packet.MessageEvent;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the "event" element of a message: all its attributes (kind, type, subtype...) and its text.
 */
public class MessageEventProvider implements PacketExtensionProvider{

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		MessageEvent me = new MessageEvent();
		for(int i = 0;i < parser.getAttributeCount();i++){
			me.mAttris.setAttributeValue(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		StringBuilder sb = new StringBuilder();
		// An end tag at this same depth closes the event; nested end tags sit deeper and don't
		// stop the loop.
		int depth = parser.getDepth();
		while(true){
			int eventType = parser.next();
			if(eventType == XmlPullParser.TEXT){
				sb.append(parser.getText());
			}else if(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth){
				break;
			}else if(eventType == XmlPullParser.END_DOCUMENT){
				// Also stops at the end of the input when no closing tag comes.
				break;
			}
		}
		me.setContent(sb.toString());
		return me;
	}
}

package com.garbenor.im;

import org.jivesoftware.smack.packet.Message;

/**
 * Reads a received message body of its type into the XMessage, and writes the attributes of a body
 * to send.
 */
public interface MessageTypeProcessor {

	public void onParseReceiveAttribute(XMessage msg, Message designObj, Message.Body body);

	public void onBuildSendXmlAttribute(Message designObj, XMessage msg, Message.Body body);
}

/*
 * Holds the integer message-type codes this module registers for chat messages.
 */
package com.garbenor.web.message;

public class XMessageType {

	public final static int TYPE_H5 = 101;
}

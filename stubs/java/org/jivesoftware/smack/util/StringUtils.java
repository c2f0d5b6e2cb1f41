/*
 * Replacement for the patched Smack util classes (org.jivesoftware.smack.util): XMPP address
 * helpers.
 */
package org.jivesoftware.smack.util;

public class StringUtils {

	/** The name part of an address "name@server/resource", or "" when it has none. */
	public static String parseName(String address) {
		if (address == null) {
			return null;
		}
		int at = address.lastIndexOf('@');
		return at <= 0 ? "" : address.substring(0, at);
	}
}

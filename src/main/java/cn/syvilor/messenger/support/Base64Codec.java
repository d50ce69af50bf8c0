/*
 * Encodes bytes with java.util.Base64's basic encoder and returns the text as a char array.
 */
package cn.syvilor.messenger.support;

import java.util.Base64;

/**
 * Standard Base64 with padding and no line breaks.
 */
public final class Base64Codec {
	public static char[] encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data).toCharArray();
	}
}

/*
 * Delegates to the platform encoder and returns the whole encoding on a single line.
 */
package com.evdelix.billing;

/**
 * Standard Base64 (RFC 4648) with padding and no line breaks, as the pinned key hash is written.
 */
public class Base64 {

	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}

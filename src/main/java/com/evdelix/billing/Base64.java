package com.evdelix.billing;

/**
 * Standard Base64 (RFC 4648) with padding, as the pinned key hash is written.
 */
public class Base64 {

	private static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static String encode(byte[] source) {
		StringBuilder sb = new StringBuilder((source.length + 2) / 3 * 4);
		for (int i = 0; i < source.length; i += 3) {
			int b = (source[i] & 0xff) << 16;
			if (i + 1 < source.length) b |= (source[i + 1] & 0xff) << 8;
			if (i + 2 < source.length) b |= source[i + 2] & 0xff;
			sb.append(ALPHABET[(b >> 18) & 63]).append(ALPHABET[(b >> 12) & 63]);
			sb.append(i + 1 < source.length ? ALPHABET[(b >> 6) & 63] : '=');
			sb.append(i + 2 < source.length ? ALPHABET[b & 63] : '=');
		}
		return sb.toString();
	}
}

package com.briviza.fts.http;

import java.util.Base64;

/**
 * Base64 encoding of the basic authorization header
 */
public final class Base64Coder {

	private Base64Coder() {
	}

	public static String encode(final String value) {
		// getBytes uses the platform default charset, so the result for non-ASCII input depends on
		// the platform.
		return Base64.getEncoder().encodeToString(value.getBytes());
	}
}

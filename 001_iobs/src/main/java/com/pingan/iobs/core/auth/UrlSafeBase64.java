/*
 * Encodes and decodes Base64 in the URL-safe alphabet and keeps '=' padding; a string is encoded
 * from its UTF-8 bytes.
 */
package com.pingan.iobs.core.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 with the URL-safe alphabet ('-' and '_').
 */
public class UrlSafeBase64 {

	public static String encodeToString(String data) {
		return encodeToString(data.getBytes(StandardCharsets.UTF_8));
	}

	public static String encodeToString(byte[] data) {
		return Base64.getUrlEncoder().encodeToString(data);
	}

	/**
	 * Throws IllegalArgumentException when the text is not valid URL-safe Base64.
	 */
	public static byte[] decode(String data) {
		return Base64.getUrlDecoder().decode(data);
	}
}

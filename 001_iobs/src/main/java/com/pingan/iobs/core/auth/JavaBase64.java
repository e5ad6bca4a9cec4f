/*
 * Encodes bytes as standard Base64 text, with '+', '/' and '=' padding.
 */
package com.pingan.iobs.core.auth;

import java.util.Base64;

/**
 * Standard Base64.
 */
public class JavaBase64 {

	public static String encryptBASE64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}

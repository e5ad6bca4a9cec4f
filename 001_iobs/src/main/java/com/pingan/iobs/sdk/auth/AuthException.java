/*
 * Wraps any failure from HMAC signing or from secret-key derivation.
 */
package com.pingan.iobs.sdk.auth;

/**
 * Signing failed.
 */
public class AuthException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthException(Throwable t) {
		super(t);
	}
}

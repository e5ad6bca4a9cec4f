/*
 * Tells whether a string is null or empty.
 */
package com.pingan.iobs.sdk.util;

public class StringUtils {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}
}

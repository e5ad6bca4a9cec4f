/*
 * Static pass-through helpers that pick which of the four Mac signing methods to call, the server
 * variants or the SDK variants.
 */
package com.pingan.iobs.sdk.auth;

public class DigestAuth {
	public static String sign(Mac mac, byte[] data) throws AuthException {
		return mac.signByServer(data);
	}

	public static String signWithData(Mac mac, byte[] data) throws AuthException {
		return mac.signWithDataByServer(data);
	}
	
	public static String signBySdk(Mac mac, byte[] data)
			throws AuthException {
		return mac.signBySdk(data);
	}
	
	public static String signWithDataBySdk(Mac mac, byte[] data)
			throws AuthException {
		return mac.signWithDataBySdk(data);
	}
}

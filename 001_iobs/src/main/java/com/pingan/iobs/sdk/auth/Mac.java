package com.pingan.iobs.sdk.auth;

import com.pingan.iobs.core.auth.UrlSafeBase64;
import com.pingan.iobs.core.util.SecretKeyUtils;
import com.pingan.iobs.sdk.common.Config;

import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

/**
 * Signs with HMAC-SHA1: sign gives accessKey:sign, signWithData gives accessKey:sign:encodedData.
 * The server forms key the HMAC with the secret they are handed, which is already the derived
 * Base64(SHA(secret key)); the Sdk forms are handed the user's own secret key and derive it first.
 */
public class Mac {

	private final String accessKey;

	private final String secretKey;

	public Mac(String accessKey, String secretKey) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}

	public String signByServer(byte[] data) throws AuthException {
		return accessKey + ":" + UrlSafeBase64.encodeToString(hmacSha1(data));
	}

	public String signWithDataByServer(byte[] data) throws AuthException {
		String encodedData = UrlSafeBase64.encodeToString(data);
		return signByServer(encodedData.getBytes(Config.UTF_8)) + ":" + encodedData;
	}

	public String signBySdk(byte[] data) throws AuthException {
		return serverMac().signByServer(data);
	}

	public String signWithDataBySdk(byte[] data) throws AuthException {
		return serverMac().signWithDataByServer(data);
	}

	private Mac serverMac() throws AuthException {
		try {
			return new Mac(accessKey, SecretKeyUtils.getSKWithSecretary(secretKey));
		} catch (Exception e) {
			throw new AuthException(e);
		}
	}

	private byte[] hmacSha1(byte[] data) throws AuthException {
		try {
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secretKey.getBytes(Config.UTF_8), "HmacSHA1"));
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new AuthException(e);
		}
	}
}

/*
 * Parses an upload token of the form accessKey:sign:encodedPolicy. The policy part is URL-safe
 * Base64 JSON and is decoded into a PutPolicy when the token is built. The constructor is private,
 * so instances come only from toUploadToken, which returns null unless exactly three parts are
 * found.
 */
package com.pingan.iobs.sdk.auth;

import com.alibaba.fastjson.JSONObject;
import com.pingan.iobs.core.auth.UrlSafeBase64;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class UploadToken {
	private static final String SEPERATOR_SYMBOL = ":";
	
	private String accessKey;
	private String encodedSign;
	private String encodedPutPolicy;
	private PutPolicy putPolicy;
	
	public String getAccessKey() {
		return accessKey;
	}
	public String getEncodedSign() {
		return encodedSign;
	}
	public String getEncodedPutPolicy() {
		return encodedPutPolicy;
	}
	public PutPolicy getPutPolicy() {
		return putPolicy;
	}

	private UploadToken(String accessKey, String encodedSign, String encodedPutPolicy) {
		this.accessKey = accessKey;
		this.encodedSign = encodedSign;
		this.encodedPutPolicy = encodedPutPolicy;
		this.putPolicy = parse2PutPolicy(encodedPutPolicy);
	}
	
	private PutPolicy parse2PutPolicy(String encodedPutPolicy) {
		 // The decoded bytes are read with the platform default charset before being parsed as
		 // JSON.
		 String putPolicyStr = new String(UrlSafeBase64.decode(encodedPutPolicy));
		 return JSONObject.parseObject(putPolicyStr, PutPolicy.class);
	}

	public static UploadToken toUploadToken (String encodedToken) {
		// StringUtils.split merges adjacent separators and drops empty parts, so "a::b:c" gives
		// three parts; a null token gives null, and null is returned.
		String[] tokenArray = StringUtils.split(encodedToken, SEPERATOR_SYMBOL);
		if (!ArrayUtils.isEmpty(tokenArray) && tokenArray.length == 3) {
			return new UploadToken(tokenArray[0], tokenArray[1], tokenArray[2]);
		}
		return null;
	}
}

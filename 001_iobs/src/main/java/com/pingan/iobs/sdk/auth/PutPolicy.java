package com.pingan.iobs.sdk.auth;

import com.alibaba.fastjson.JSON;
import com.pingan.iobs.sdk.common.Config;

/**
 * Upload policy: scope is "bucket" or "bucket:key", deadline is in epoch seconds. Its JSON is
 * written by fastjson, which UploadToken parses it back with, so re-signing gives the same token.
 */
public class PutPolicy {

	public String scope;

	public long deadline;

	/**
	 * bySdk signs with the user's own secret key, otherwise with the server's derived one.
	 */
	public String token(Mac mac, boolean bySdk) throws AuthException {
		byte[] data = JSON.toJSONString(this).getBytes(Config.UTF_8);
		return bySdk ? DigestAuth.signWithDataBySdk(mac, data) : DigestAuth.signWithData(mac, data);
	}
}

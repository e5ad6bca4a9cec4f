package com.pingan.iobs.sdk.util;

import com.pingan.iobs.sdk.auth.AuthException;
import com.pingan.iobs.sdk.auth.GetPolicy;
import com.pingan.iobs.sdk.auth.Mac;
import com.pingan.iobs.sdk.common.Config;

/**
 * Signs URLs for private access with Config.ACCESS_KEY and Config.SECRET_KEY.
 */
public class Auth {

	public static String authorization(String url) throws AuthException {
		return new GetPolicy().makeRequest(url, new Mac(Config.ACCESS_KEY, Config.SECRET_KEY));
	}
}

/*
 * Rebuilds tokens on the server side so they can be compared with the ones clients send. Upload
 * tokens come from PutPolicy.token after the policy scope is rewritten to the request's bucket and
 * key. Download tokens sign the URL up to "&token=". Signing errors are logged, and null is
 * returned instead of being thrown.
 */
package com.pingan.iobs.sdk.auth;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/** 
 * token生成器
 */
@Component
public class TokenGenerator {

	private static final Log log = LogFactory.getLog(TokenGenerator.class);
	
	private static final String SEPERATOR_SYMBOL = ":";
	
	public String uploadToken(String bucket, String key, String accessKey,
			String secretKey, PutPolicy putPolicyObj) {
		// The PutPolicy passed in is changed in place, not copied.
		putPolicyObj = setPolicyScope(bucket, key, putPolicyObj);
		try {
			return putPolicyObj.token(new Mac(accessKey, secretKey), false);
		} catch (Exception e) {
			log.error(String.format(
					"generate a upload token failed.bucket:%s/key:%s/accessKey:%s",
					bucket, key, accessKey), e);
		}
		return null;
	}
	
	private PutPolicy setPolicyScope(String bucket, String key, PutPolicy putPolicyObj) {
		// A scope containing a colon is rewritten to bucket:key, or to the bucket alone if key is
		// empty; scope "b:old" with key "k" becomes "b:k", and any scope without a colon becomes
		// the bucket.
		if (StringUtils.contains(putPolicyObj.scope, SEPERATOR_SYMBOL)) {
			putPolicyObj.scope = StringUtils.isEmpty(key) ? bucket : bucket + SEPERATOR_SYMBOL + key;
		} else {
			putPolicyObj.scope = bucket;
		}
		return putPolicyObj;
	}
	
	/**
	 * 对url中"&token="之前的部分签名，生成用于校验的下载token
	 * 
	 */
	public String downloadToken(String url, String accessKey, String secretKey) {
		String verifyDownloadToken = null;
		// The URL must contain "&token="; otherwise substring throws
		// StringIndexOutOfBoundsException, which the AuthException handler below does not catch.
		String baseUrl = url.substring(0, url.indexOf("&token="));
		try {
			verifyDownloadToken = DigestAuth.sign(
					new Mac(accessKey, secretKey), baseUrl.getBytes());
		} catch (AuthException e) {
			log.error(
					String.format(
							"generate verifying downloading token failedly:url:%s/accessKey:%s",
							url, accessKey), e);
		}
		return verifyDownloadToken;
	}
}

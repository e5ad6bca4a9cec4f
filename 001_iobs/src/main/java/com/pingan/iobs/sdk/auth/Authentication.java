/*
 * Checks upload and download tokens by rebuilding them from the server-side secret key and
 * comparing the strings exactly. An upload token is parsed into an access key and a PutPolicy; its
 * deadline is checked, and a token is regenerated for the request's bucket and key. A download
 * token must be exactly two colon-separated parts, with the access key first; its expiry comes in
 * as a separate argument, and the URL is signed up to "&token=". The secret key is found by access
 * key in the user cache, then SHA-1 hashed and Base64 encoded before signing.
 */
package com.pingan.iobs.sdk.auth;

import com.pingan.iobs.core.auth.JavaBase64;
import com.pingan.iobs.core.cache.UserBucketCacheManager;
import com.pingan.iobs.core.exception.IobsCoreException;
import com.pingan.iobs.core.model.User;
import com.pingan.iobs.core.util.SecretKeyUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Authentication {
	private static final Log log = LogFactory.getLog(Authentication.class);

	/**
	 * Exactly three non-empty, colon-free parts, as in "ak:sign:policy".
	 */
	private static final String UPLOAD_TOKEN_FORMAT = "^[^\\:]+\\:[^\\:]+\\:[^\\:]+$";
	/**
	 * Exactly two non-empty, colon-free parts.
	 */
	private static final String DOWNLOAD_TOKEN_FORMAT = "^[^\\:]+\\:[^\\:]+$";
	@Autowired
	private TokenGenerator tokenGenerator;
	@Autowired
	private UserBucketCacheManager cacheManager;

	public void setTokenGenerator(TokenGenerator tokenGenerator) {
		this.tokenGenerator = tokenGenerator;
	}

	/**
	 * 上传token
	 */
	public boolean checkUploadToken(String token, String bucket, String key) {
		if (!isValidUploadTokenFormat(token)) {
			return false;
		}
		UploadToken tokenObj = UploadToken.toUploadToken(token);
		// The deadline is in epoch seconds and is compared against the current time in seconds.
		if (isOverTime(tokenObj.getPutPolicy().deadline)) {
			return false;
		}
		String secretKey = null;
		try {
			// A failed lookup makes the upload check return false, while the download check lets
			// the same exception propagate.
			secretKey = getSecretKeyByAccessKey(tokenObj.getAccessKey());
		} catch (Exception e) {
			log.error("Get secretkey error,and return false!ak:"
					+ tokenObj.getAccessKey(), e);
			return false;
		}
		// The policy comes from the token, but the bucket and key come from the request, so a
		// token issued for another scope rebuilds to a different string and fails the comparison.
		String newToken = tokenGenerator.uploadToken(bucket, key,
				tokenObj.getAccessKey(), secretKey, tokenObj.getPutPolicy());
		return tokenEquals(newToken, token);
	}

	/**
	 * 下载token
	 */
	public boolean checkDownloadToken(String token, String url, Long expires)
			throws Exception {
		// Because of short-circuit evaluation, the token is only split when the format already
		// guarantees two parts.
		if (isValidDownloadTokenFormat(token) && !isOverTime(expires)) {
			String[] tokenSepArr = token.split(":");
			String accessKey = tokenSepArr[0];
			String secretKey = getSecretKeyByAccessKey(accessKey);

			String verifyDownloadToken = tokenGenerator.downloadToken(url,
					accessKey, secretKey);

			return tokenEquals(verifyDownloadToken, token);
		}
		return false;
	}

	private boolean tokenEquals(String generatedToken, String originToken) {
		// A null result from the generator, which signals a signing failure, never matches.
		return StringUtils.isNotEmpty(generatedToken)
				&& StringUtils.equals(generatedToken, originToken);
	}

	/**
	 * 通过accessKey由UserBucketWrapper获取用户BucketCache中的用户信息
	 * 
	 * @param accessKey
	 */
	private String getSecretKeyByAccessKey(String accessKey) throws Exception {
		// 获取缓存用户bucket信息
		User user = cacheManager.getUserBucketWrapper().findUserByAK(accessKey);
		if (user != null) {
			// The cached secret key is SHA-1 hashed and then Base64 encoded, which is the same
			// form that getSKWithSecretary produces.
			return JavaBase64.encryptBASE64(SecretKeyUtils
					.getSKWithSecretaryByte(user.getSk()));
		} else {
			throw new IobsCoreException(612,
					"get user by AK failed,this user cache not exist");
		}
	}

	/**
	 * 校验当前时间戳是否已超过Token时间戳
	 * 
	 * @param expires
	 * @return
	 */
	private boolean isOverTime(long expires) {
		// A token whose expiry equals the current second is still valid.
		return System.currentTimeMillis() / 1000 > expires;
	}

	/**
	 * 上传token格式是否合法
	 */
	private boolean isValidUploadTokenFormat(String token) {
		return matches(token, UPLOAD_TOKEN_FORMAT);
	}

	/**
	 * 下载token格式是否合法
	 */
	private boolean isValidDownloadTokenFormat(String token) {
		return matches(token, DOWNLOAD_TOKEN_FORMAT);
	}

	/**
	 * token校验
	 */
	private boolean matches(String source, String format) {
		try {
			// The pattern is compiled again on every call.
			Pattern pattern = Pattern.compile(format);
			// A null token makes matcher throw NullPointerException, which is caught below and
			// turned into false.
			Matcher matcher = pattern.matcher(source);
			return matcher.matches();
		} catch (Exception e) {
			log.error(
					String.format("Token(%s) is not valid(doesn't match %s)!",
							source, format), e);
			return false;
		}
	}
}

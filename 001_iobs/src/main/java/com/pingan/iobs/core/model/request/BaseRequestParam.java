package com.pingan.iobs.core.model.request;

import com.pingan.iobs.core.model.Bucket;

/**
 * The bucket, key and token that every request carries.
 */
public abstract class BaseRequestParam {

	protected Bucket bucketInfo;

	protected String key;

	protected String token;

	public Bucket getBucketInfo() {
		return bucketInfo;
	}

	public String getKey() {
		return key;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}

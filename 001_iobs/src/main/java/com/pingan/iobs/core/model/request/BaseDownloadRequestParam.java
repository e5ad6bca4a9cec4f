/*
 * Parameters for reading an object. The bucket and key go into inherited fields, while the expiry
 * and token go into this class's own fields.
 */
package com.pingan.iobs.core.model.request;

import com.pingan.iobs.core.model.Bucket;

public class BaseDownloadRequestParam extends BaseRequestParam{
	/**
	 * Holds the value passed as expires. setE takes a primitive long, so it can never set the
	 * field back to null.
	 */
	Long e;
	String token;

	public BaseDownloadRequestParam(Bucket bucketInfo, String key, Long expires, String token){
		this.key=key;
		this.bucketInfo=bucketInfo;
		this.e=expires;
		this.token=token;
	}
	
	
	public Long getE() {
		return e;
	}

	public void setE(long expires) {
		this.e = expires;
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public void setToken(String token) {
		this.token = token;
	}
	
	
}

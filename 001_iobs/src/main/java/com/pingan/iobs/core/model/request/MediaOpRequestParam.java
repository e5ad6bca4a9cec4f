package com.pingan.iobs.core.model.request;

import com.pingan.iobs.core.model.Bucket;

/**
 * A media operation on a stored file: fops, and where to notify when they are done.
 */
public class MediaOpRequestParam extends BaseRequestParam {

	private String fops;

	private String notifyURL;

	public MediaOpRequestParam(Bucket bucketInfo, String key, String fops, String notifyURL, String token) {
		this.bucketInfo = bucketInfo;
		this.key = key;
		this.fops = fops;
		this.notifyURL = notifyURL;
		this.token = token;
	}
}

/*
 * Download parameters extended with a mode and the request URI. Both are set only through setters,
 * since the constructor fills just the inherited fields.
 */
package com.pingan.iobs.core.model.request;

import com.pingan.iobs.core.model.Bucket;

public class ImageViewRequestParam extends BaseDownloadRequestParam {
	private String mode;

	private String requestURI;

	public ImageViewRequestParam(Bucket bucketInfo, String key,
			Long expires, String token) {
		super(bucketInfo, key, expires, token);
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getRequestURI() {
		return requestURI;
	}

	public void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
	}

}

/*
 * Holds a form upload's file and persistent-operation settings beside the bucket, key and token.
 */
package com.pingan.iobs.core.model.request;

import com.pingan.iobs.core.model.Bucket;

import org.springframework.web.multipart.MultipartFile;

/**
 * A form upload; the key is null when the back end picks it.
 */
public class UploadRequestParam extends BaseRequestParam {

	/**
	 * The multipart part whose bytes the controller moves into the object file.
	 */
	private MultipartFile file;

	private String persistentOps;

	private String persistentNotifyUrl;

	public UploadRequestParam(Bucket bucketInfo, String key, MultipartFile file, String token,
			String persistentOps, String persistentNotifyUrl) {
		// Shares every field with the key-less form; only the key is added on top.
		this(bucketInfo, file, token, persistentOps, persistentNotifyUrl);
		this.key = key;
	}

	public UploadRequestParam(Bucket bucketInfo, MultipartFile file, String token,
			String persistentOps, String persistentNotifyUrl) {
		this.bucketInfo = bucketInfo;
		this.file = file;
		this.token = token;
		this.persistentOps = persistentOps;
		this.persistentNotifyUrl = persistentNotifyUrl;
	}

	public MultipartFile getFile() {
		return file;
	}
}

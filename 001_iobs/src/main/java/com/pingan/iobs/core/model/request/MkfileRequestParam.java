package com.pingan.iobs.core.model.request;

import com.pingan.iobs.core.model.Bucket;

/**
 * Finishes a block upload: the merged file's name and size, and the md5 of its blocks' md5s.
 */
public class MkfileRequestParam extends BaseRequestParam {

	private Long fileSize;

	private String fileName;

	private String md5;

	public MkfileRequestParam(Bucket bucketInfo, String key, Long fileSize, String fileName, String md5, String token) {
		this.bucketInfo = bucketInfo;
		this.key = key;
		this.fileSize = fileSize;
		this.fileName = fileName;
		this.md5 = md5;
		this.token = token;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMd5() {
		return md5;
	}
}

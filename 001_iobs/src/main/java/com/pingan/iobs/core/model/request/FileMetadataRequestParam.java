package com.pingan.iobs.core.model.request;

import com.pingan.iobs.core.model.Bucket;

/**
 * Asks for a stored file's metadata, signed like a download.
 */
public class FileMetadataRequestParam extends BaseDownloadRequestParam {

	public FileMetadataRequestParam(Bucket bucketInfo, String key, Long expires, String token) {
		super(bucketInfo, key, expires, token);
	}
}

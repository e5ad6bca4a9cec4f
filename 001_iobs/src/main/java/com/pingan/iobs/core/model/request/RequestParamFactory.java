/*
 * Builds typed request parameter objects, and each factory method first resolves the bucket name
 * to a Bucket through the injected UserBucketCacheManager. An unknown name raises
 * IobsCoreException with code 612 before any object is made. Methods that take an encoded entry
 * URI first decode it into a bucket and a key, and a malformed value fails with code 400. The bput
 * method also rebuilds its upload Context from URL-safe Base64 JSON.
 */
package com.pingan.iobs.core.model.request;

import com.google.gson.Gson;
import com.pingan.iobs.core.auth.UrlSafeBase64;
import com.pingan.iobs.core.cache.UserBucketCacheManager;
import com.pingan.iobs.core.exception.IobsCoreException;
import com.pingan.iobs.core.model.Bucket;
import com.pingan.iobs.core.model.Context;

import javax.servlet.ServletInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class RequestParamFactory {
	private static final Log log = LogFactory.getLog(RequestParamFactory.class);

	@Autowired
	private UserBucketCacheManager cacheManager;

	public DownloadRequestParam newDownloadRequestParam(String bucket,String key, String attName, Long expires, String token) throws IobsCoreException {
		Bucket bucketInfo = getBucketFromCache(bucket);
		return new DownloadRequestParam(bucketInfo,key,attName,expires,token);
	}

	/**
	 * The bucket and key arrive as one encoded string, and decoding runs before the cache lookup.
	 * A bad encoding therefore fails with 400 even if the bucket would also be unknown.
	 */
	public FileMetadataRequestParam newFileMetadataRequestParam(String encodedEntryURI, Long expires, String token) throws IobsCoreException {

		DecodedEntryURI decodedEntryURI = toDecodedEntryURI(encodedEntryURI);
		Bucket bucketInfo = getBucketFromCache(decodedEntryURI.bucket);
		return new FileMetadataRequestParam(bucketInfo, decodedEntryURI.key, expires, token);
	}
	
	public BaseDownloadRequestParam newBaseDownloadRequestParam(String encodedEntryURI, Long expires, String token) throws IobsCoreException {

		DecodedEntryURI decodedEntryURI = toDecodedEntryURI(encodedEntryURI);
		Bucket bucketInfo = getBucketFromCache(decodedEntryURI.bucket);
		return new BaseDownloadRequestParam(bucketInfo, decodedEntryURI.key, expires, token);
	}
	/**
	 * Overload for callers that already hold the bucket and key separately, so no decoding
	 * happens.
	 */
	public BaseDownloadRequestParam newBaseDownloadRequestParam(String bucket,String key, Long expires, String token) throws IobsCoreException {
		Bucket bucketInfo = getBucketFromCache(bucket);
		return new BaseDownloadRequestParam(bucketInfo, key, expires, token);
	}

	
	public ImageViewRequestParam newImageViewRequestParam(String bucket,String key,Long expires, String token) throws IobsCoreException{
		Bucket bucketInfo = getBucketFromCache(bucket);
		return new ImageViewRequestParam(bucketInfo,key,expires,token);
	}
	
	public UploadRequestParam newUploadRequestParam(String bucket,String key,MultipartFile file, String token,String persistentOps,String persistentNotifyUrl) throws IobsCoreException {
		Bucket bucketInfo = getBucketFromCache(bucket);
		return new UploadRequestParam(bucketInfo,key,file,token,persistentOps,persistentNotifyUrl);
	}

	/**
	 * Same as the previous method, but no key is passed to UploadRequestParam.
	 */
	public UploadRequestParam newUploadRequestParam(String bucket,MultipartFile file, String token,String persistentOps,String persistentNotifyUrl) throws IobsCoreException {
		Bucket bucketInfo = getBucketFromCache(bucket);
		return new UploadRequestParam(bucketInfo,file,token,persistentOps,persistentNotifyUrl);
	}
	
	public MediaOpRequestParam newMediaOpRequestParam(String bucket,String key,String fops,String notifyURL, String token) throws IobsCoreException {
		Bucket bucketInfo = getBucketFromCache(bucket);
		return new MediaOpRequestParam(bucketInfo,key,fops,notifyURL,token);
	}
	public MkblkRequestParam newMkblkRequestParam(String bucket, String key, ServletInputStream inputStream,
			String blockIndex, String token) throws IobsCoreException{
		Bucket bucketInfo = getBucketFromCache(bucket);
		return new MkblkRequestParam(bucketInfo,key,inputStream,blockIndex,token);
	}
	/**
	 * Differs from the previous overload only in passing md5 through. Without it, the param's md5
	 * stays null.
	 */
	public MkblkRequestParam newMkblkRequestParam(String bucket, String key, ServletInputStream inputStream,
			String blockIndex, String token,String md5) throws IobsCoreException{
		Bucket bucketInfo = getBucketFromCache(bucket);
		return new MkblkRequestParam(bucketInfo,key,inputStream,blockIndex,token,md5);
	}

	/**
	 * encodedCtxJson is URL-safe Base64 of a Context in JSON. For example, decoded text
	 * {"blockId":2,"sliceId":5} gives block 2, slice 5 and isUploadOver false. Nothing here
	 * catches a decode or parse failure, so it leaves as whatever exception those calls raise, not
	 * as the 400 that toDecodedEntryURI produces.
	 */
	public BputRequestParam newBputRequestParam(String bucket, String key, ServletInputStream inputStream,
			String encodedCtxJson, int offset, String token) throws IobsCoreException {

		Bucket bucketInfo = getBucketFromCache(bucket);
		String ctxJson = new String(UrlSafeBase64.decode(encodedCtxJson));
		Context ctx = new Gson().fromJson(ctxJson, Context.class);
		return new BputRequestParam(bucketInfo,key,inputStream,ctx,offset,token);
	}


	/**
	 * Like the other builders, this one only resolves the bucket and passes the remaining
	 * arguments through unchecked.
	 */
	public MkfileRequestParam newMkfileRequestParam(String bucket, String key, Long fileSize, String fileName,String md5, String token) throws IobsCoreException {
		Bucket bucketInfo = getBucketFromCache(bucket);
		return new MkfileRequestParam(bucketInfo, key, fileSize, fileName,md5, token);
	}
	
	/**
	 * 从缓存中获取bucket
	 */
	private Bucket getBucketFromCache(String bucketName) throws IobsCoreException {
		// Consults only the cache wrapper, with no other source. A bucket missing from the cache
		// is therefore reported as if it did not exist.
		Bucket bucketInfo = cacheManager.getUserBucketWrapper().findBucketByName(bucketName);
		if (bucketInfo == null) {
			// Code 612 is none of the codes handleException remaps, so the client gets status 612
			// but with the text "Internal Error!" instead of this message.
			throw new IobsCoreException(612, bucketName + ":this bucket cache not exist!");
		}
		return bucketInfo;
	}

	/**
	 * Holds the two halves of a decoded entry URI and has no checks of its own.
	 */
	private class DecodedEntryURI {
		public String bucket;
		public String key;

		public DecodedEntryURI(String bucket, String key) {
			this.bucket = bucket;
			this.key = key;
		}
	}

	private DecodedEntryURI toDecodedEntryURI(String encodedEntryURI) throws IobsCoreException {
		try {
			String bucketAndKey = new String(UrlSafeBase64.decode(encodedEntryURI));
			// The limit of 2 cuts only at the first colon. With no colon at all, for example
			// "photos", split returns one element, so reading index 1 below throws
			// ArrayIndexOutOfBoundsException, which the catch turns into 400.
			String bucket = bucketAndKey.split(":", 2)[0];
			// Everything after the first colon becomes the key. For example, "b:x:y" yields key
			// "x:y".
			String key = bucketAndKey.split(":", 2)[1];
			return new DecodedEntryURI(bucket, key);
		} catch (Exception e) {
			// Any failure in decoding or splitting becomes code 400, which handleException passes
			// through as status 400 with the "Internal Error!" text.
			throw new IobsCoreException(400, e.getMessage(),e);

		}
	}

}

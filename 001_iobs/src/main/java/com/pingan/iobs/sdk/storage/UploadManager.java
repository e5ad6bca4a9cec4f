package com.pingan.iobs.sdk.storage;

import com.pingan.iobs.core.exception.IobsCoreException;
import com.pingan.iobs.core.model.PutResult;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.http.Client;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.repkg.com.google.gson.Gson;
import com.pingan.iobs.sdk.util.StringMap;

import java.io.File;
import java.io.InputStream;

/**
 * 上传管理类
 */
public final class UploadManager {
	// 服务地址
	private String SERVICE_PATH_GETKEY = "/getUploadKey";
	
	private final Client client;
	private final Recorder recorder;
	private final RecordKeyGenerator keyGen;

	public UploadManager(Config config) {
		this(null, null);
	}

	/**
	 * Leaves the recorder and the record-key generator null; only the client is set.
	 */
	public UploadManager() {
		this(null, null);
	}

	/**
	 * Asks the service for an upload key with a plain GET. The token is appended to the query as
	 * given, so token "abc" yields HOST + "/getUploadKey?token=abc".
	 */
	public Response getUploadKey(String token) throws IOBSException {
		StringBuffer sb = new StringBuffer();
		sb.append(Config.HOST).append(SERVICE_PATH_GETKEY).append("?token=")
				.append(token);
		return client.get(sb.toString());
	}

	public UploadManager(Recorder recorder) {
		// Record keys join the storage key and the file's absolute path with "_._". Key "a" with
		// /tmp/x gives "a_._/tmp/x", so one key uploaded from two files keeps two separate
		// records.
		this(recorder, new RecordKeyGenerator() {
			@Override
			public String gen(String key, File f) {
				return key + "_._" + f.getAbsolutePath();
			}
		});
	}

	public UploadManager(Recorder recorder, RecordKeyGenerator keyGen) {
		// Every constructor path ends here, so every manager gets its client from
		// Client.getInstance().
		this.client = Client.getInstance();
		this.recorder = recorder;
		this.keyGen = keyGen;
	}

	/**
	 * Either a file or a byte array must be present, and the token must be non-null and non-empty.
	 * Only the first failing check is reported, and the key is not checked.
	 */
	private static void checkArgs(String key, byte[] data, File f, String token) {
		String message = null;
		if (f == null && data == null) {
			message = "no input data";
		} else if (token == null || token.equals("")) {
			message = "no token";
		}
		if (message != null) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * 上传文件路径
	 * 
	 * @param file
	 *            上传文件的相对路径或绝对路径
	 * @param bucket
	 *            对象存储的bucket
	 * @param key
	 *            上传到iobs的存储key
	 * @param token
	 *            上传凭证
	 * @return 上传成功
	 * @throws IOBSException
	 * @throws IobsCoreException
	 */
	public Response put(File file, String bucket, String key, String token)
			throws IOBSException, IobsCoreException {
		return put(file, bucket, key, token, null, null);
	}

	/**
	 * 上传文件路径
	 * 
	 * @param file
	 *            上传文件的相对路径或绝对路径
	 * @param bucket
	 *            对象存储的bucket
	 * @param key
	 *            上传到iobs的存储key
	 * @param token
	 *            上传凭证
	 * @param persistentOps
	 *            预转持久化命令
	 * @param persistentNotifyUrl
	 *            预转持久化完成通知地址
	 * @return 上传成功
	 * @throws IOBSException
	 */
	public Response put(File file, String bucket, String key, String token,
			String persistentOps, String persistentNotifyUrl)
			throws IOBSException {
		checkArgs(key, null, file, token);
		// File.length() returns 0 for a path that does not exist, so a missing file takes the
		// form-upload branch.
		long size = file.length();
		// Files up to and including PUT_THRESHOLD go in one form request. Anything larger goes
		// through the block-based ResumeUploader.
		if (size <= Config.PUT_THRESHOLD) {//根据文件的大小  走  前面是直传    还是断点续传
			return new FormUploader(client, token, bucket, key, file,
					persistentOps, persistentNotifyUrl).upload();
		} else {
			ResumeUploader uploader = new ResumeUploader(token, bucket, key,file);
			// ResumeUploader returns a PutResult, which is wrapped so that both branches return a
			// Response.
			return toResponse(uploader.execute());
		}
	}
	
	/**
	 * 上传文件路径
	 * 
	 * @param file
	 *            上传文件的相对路径或绝对路径
	 * @param bucket
	 *            对象存储的bucket
	 * @param token
	 *            上传凭证
	 * @return 上传成功
	 * @throws IOBSException
	 * @throws IobsCoreException
	 */
	public Response put(File file, String bucket, String token)
			throws IOBSException, IobsCoreException {
		return put(file, bucket, token, null, null);
	}

	/**
	 * 上传文件路径
	 * 
	 * @param file
	 *            上传文件的相对路径或绝对路径
	 * @param bucket
	 *            对象存储的bucket
	 * @param token
	 *            上传凭证
	 * @param persistentOps
	 *            预转持久化命令
	 * @param persistentNotifyUrl
	 *            预转持久化完成通知地址
	 * @return 上传成功
	 * @throws IOBSException
	 */
	public Response put(File file, String bucket, String token,
			String persistentOps, String persistentNotifyUrl)
			throws IOBSException {
		checkArgs(null, null, file, token);
		// Without a key, this overload always uses form upload, whatever the file size.
		return new FormUploader(client, token, bucket, file,persistentOps, persistentNotifyUrl).upload();
	}

	// 获取服务端返回的Response对象
	private Response toResponse(PutResult ret) {
		// The status is always 200 with no headers; the body is the PutResult serialized as JSON.
		return new Response(200, null, new Gson().toJson(ret));
	}

	/**
	 * Keeps only entries whose key starts with "x:" and whose value is non-null with a non-empty
	 * string form. A null map yields an empty map, never null.
	 */
	private static StringMap filterParam(StringMap params) {
		final StringMap ret = new StringMap();
		if (params == null) {
			return ret;
		}
		params.forEach(new StringMap.Consumer() {
			@Override
			public void accept(String key, Object value) {
				if (value == null) {
					return;
				}
				String val = value.toString();
				if (key.startsWith("x:") && !val.equals("")) {
					ret.put(key, val);
				}
			}
		});
		return ret;
	}

	/**
	 * 上传输入流
	 * 
	 * @param bucket
	 *            对象存储的bucket
	 * @param key
	 *            上传到iobs的存储key
	 * @param ins
	 *            上传的输入流
	 * @param fileName
	 *            文件原名
	 * @param token
	 *            上传凭证
	 * @param length
	 *            文件大小
	 * @return 上传成功
	 * @throws IOBSException
	 */
	public Response putStream(String bucket, String key, InputStream ins,
			String fileName, String token, long length) throws IOBSException {
		return putStream(bucket, key, ins, fileName, token, length, null, null);
	}

	/**
	 * 上传输入流
	 * 
	 * @param bucket
	 *            对象存储的bucket
	 * @param key
	 *            上传到iobs的存储key
	 * @param ins
	 *            上传的输入流
	 * @param fileName
	 *            文件原名
	 * @param token
	 *            上传凭证
	 * @param length
	 *            文件大小
	 * @param persistentOps
	 *            预转持久化命令
	 * @param persistentNotifyUrl
	 *            预转持久化完成通知地址
	 * @return 上传成功
	 * @throws IOBSException
	 */
	public Response putStream(String bucket, String key, InputStream ins,
			String fileName, String token, long length, String persistentOps,
			String persistentNotifyUrl) throws IOBSException {
		// Streams always go through form upload. The length is passed on as given, not measured
		// from the stream.
		return new FormUploader(client, token, bucket, key, ins, fileName,
				length, persistentOps, persistentNotifyUrl).uploadStream();
	}

	/**
	 * 上传输入流
	 * 
	 * @param bucket
	 *            对象存储的bucket
	 * @param ins
	 *            上传的输入流
	 * @param fileName
	 *            文件原名
	 * @param token
	 *            上传凭证
	 * @param length
	 *            文件大小
	 * @return 上传成功
	 * @throws IOBSException
	 */
	public Response putStream(String bucket, InputStream ins, String fileName,
			String token, long length) throws IOBSException {
		return putStream(bucket, ins, fileName, token, length, null, null);
	}

	/**
	 * 上传输入流
	 * 
	 * @param bucket
	 *            对象存储bucket
	 * @param ins
	 *            上传输入流
	 * @param fileName
	 *            文件名称
	 * @param token
	 *            上传凭证
	 * @param length
	 *            文件大小
	 * @param persistentOps
	 *            预转持久化命令
	 * @param persistentNotifyUrl
	 *            预转持久化完成通知地址
	 * @return 返回结果{@link Response}
	 * @throws IOBSException
	 */
	public Response putStream(String bucket, InputStream ins, String fileName,
			String token, long length, String persistentOps,
			String persistentNotifyUrl) throws IOBSException {
		return new FormUploader(client, token, bucket, ins, fileName, length,
				persistentOps, persistentNotifyUrl).uploadStream();
	}

}

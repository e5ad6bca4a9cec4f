/*
 * Carries a mkblk call: the block body stream and its block index, with bucket, key and token on
 * inherited fields. The two constructors differ only in md5, which stays null when the
 * five-argument form is used.
 */
package com.pingan.iobs.core.model.request;

import com.pingan.iobs.core.model.Bucket;

import java.io.InputStream;

public class MkblkRequestParam extends BaseRequestParam{
	/**
	 * Kept as the raw string the caller passed. Nothing here parses it or checks that it is a
	 * number.
	 */
	private String blockIndex;
	
	private InputStream ins;
	
	private String md5;
	
	public MkblkRequestParam(Bucket bucketInfo, String key,InputStream ins,String blockIndex, String token){
		this.bucketInfo = bucketInfo;
		this.key = key;
		this.token = token;
		this.ins = ins;
		this.blockIndex = blockIndex;
	}
	public MkblkRequestParam(Bucket bucketInfo, String key,InputStream ins,String blockIndex, String token ,String md5){
		this.bucketInfo = bucketInfo;
		this.key = key;
		this.token = token;
		this.md5 = md5;
		this.ins = ins;
		this.blockIndex = blockIndex;
	}

	public String getBlockIndex() {
		return blockIndex;
	}

	public void setBlockIndex(String blockIndex) {
		this.blockIndex = blockIndex;
	}

	public InputStream getIns() {
		return ins;
	}

	public void setIns(InputStream ins) {
		this.ins = ins;
	}
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}

	
}

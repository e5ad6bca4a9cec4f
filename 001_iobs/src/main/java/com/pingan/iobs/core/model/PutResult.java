package com.pingan.iobs.core.model;

/**
 * What a finished upload answers: the stored key and its md5.
 */
public class PutResult {

	private String key;

	private String md5;

	public PutResult(String key, String md5) {
		this.key = key;
		this.md5 = md5;
	}
}

package com.pingan.iobs.core.model;

/**
 * A user from the settings: the access key and the stored secret key.
 */
public class User {

	private String ak;

	private String sk;

	public String getAk() {
		return ak;
	}

	public void setAk(String ak) {
		this.ak = ak;
	}

	public String getSk() {
		return sk;
	}

	public void setSk(String sk) {
		this.sk = sk;
	}
}

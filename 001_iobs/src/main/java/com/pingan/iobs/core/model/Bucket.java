package com.pingan.iobs.core.model;

/**
 * A bucket from the settings; its iobsName names its folder under the NAS root.
 */
public class Bucket {

	private String iobsName;

	public String getIobsName() {
		return iobsName;
	}

	public void setIobsName(String iobsName) {
		this.iobsName = iobsName;
	}
}

package com.velrelin.bean;

import java.util.List;

/**
 * Multi-source image JSON: its list of sources.
 */
public class MultiSourceBean {

	private List<Object> sources;

	public List<Object> getSources() {
		return sources;
	}

	public void setSources(List<Object> sources) {
		this.sources = sources;
	}
}

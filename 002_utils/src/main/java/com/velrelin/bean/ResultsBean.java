package com.velrelin.bean;

import java.util.List;

/**
 * The list of results written back as JSON.
 */
public class ResultsBean {

	private List<Object> results;

	public List<Object> getResults() {
		return results;
	}

	public void setResults(List<Object> results) {
		this.results = results;
	}
}

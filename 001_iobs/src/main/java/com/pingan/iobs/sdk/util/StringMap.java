/*
 * Collects named values in insertion order and replays them to a callback.
 */
package com.pingan.iobs.sdk.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values kept in the order they were put.
 */
public class StringMap {

	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public StringMap put(String key, Object value) {
		map.put(key, value);
		return this;
	}

	/**
	 * Skips null and empty values, so an absent optional parameter leaves no entry.
	 */
	public StringMap putNotEmpty(String key, String value) {
		if (!StringUtils.isNullOrEmpty(value)) {
			map.put(key, value);
		}
		return this;
	}

	/**
	 * Calls back once per entry, in the order each key was first put.
	 */
	public void forEach(Consumer imp) {
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			imp.accept(entry.getKey(), entry.getValue());
		}
	}

	public interface Consumer {
		void accept(String key, Object value);
	}
}

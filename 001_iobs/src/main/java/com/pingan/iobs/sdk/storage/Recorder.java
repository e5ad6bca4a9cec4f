/*
 * Stores, fetches and deletes byte arrays under string keys.
 */
package com.pingan.iobs.sdk.storage;

public interface Recorder {

	void set(String key,byte[] value);

	byte[] get(String key);

	void del(String key);

}

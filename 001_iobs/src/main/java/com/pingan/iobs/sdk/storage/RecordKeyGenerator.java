/*
 * Derives a record key string from an upload key and its file.
 */
package com.pingan.iobs.sdk.storage;

import java.io.File;

public interface RecordKeyGenerator {
	String gen(String key,File f);
}

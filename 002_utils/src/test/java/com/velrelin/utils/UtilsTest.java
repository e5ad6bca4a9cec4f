/*
 * Checks that FileUtils.writeTo writes text and reports success or failure as a boolean, and that
 * ImageJsonUtils reads a source list from JSON and writes a ResultsBean back out.
 */
package com.velrelin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velrelin.bean.MultiSourceBean;
import com.velrelin.bean.ResultsBean;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

	@TempDir
	Path dir;

	@Test
	void writeToWritesTheTextAndReportsFailure() throws Exception {
		Path file = dir.resolve("out.txt");
		assertTrue(FileUtils.writeTo(file.toString(), "hello"));
		assertEquals("hello", new String(Files.readAllBytes(file)));
		// Writing into a directory that does not exist must return false rather than throw.
		assertFalse(FileUtils.writeTo(dir.resolve("missing").resolve("out.txt").toString(), "hello"));
	}

	@Test
	void imageJsonReadsSourcesAndWritesResults() {
		MultiSourceBean msb = ImageJsonUtils.getMultiSourceBean("{\"sources\":[\"a.jpg\",\"b.jpg\"]}");
		assertEquals(Arrays.asList("a.jpg", "b.jpg"), msb.getSources());
		// Malformed JSON yields null instead of an exception.
		assertNull(ImageJsonUtils.getMultiSourceBean("{not json"));

		ResultsBean rb = new ResultsBean();
		rb.setResults(Arrays.asList("ok", 1));
		// The mixed list keeps each element's JSON type: the string stays quoted and the integer
		// stays bare.
		assertEquals("{\"results\":[\"ok\",1]}", ImageJsonUtils.getResultStr(rb));
	}
}

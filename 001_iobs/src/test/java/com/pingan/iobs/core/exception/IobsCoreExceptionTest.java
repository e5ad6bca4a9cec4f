/*
 * Checks how handleException maps exception codes to response statuses and what JSON body it
 * writes.
 */
package com.pingan.iobs.core.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

class IobsCoreExceptionTest {

	/**
	 * Runs the mapping on a mock response and keeps only the status it set.
	 */
	private static int statusOf(Exception e) {
		MockHttpServletResponse resp = new MockHttpServletResponse();
		IobsCoreException.handleException(resp, e);
		return resp.getStatus();
	}

	@Test
	void notFoundBecomes612AndTheBodyIsCodeAndMessage() {
		MockHttpServletResponse resp = new MockHttpServletResponse();
		String body = IobsCoreException.handleException(resp, new IobsCoreException(404, "gone"));
		assertEquals(612, resp.getStatus());
		assertEquals("{\"code\":612,\"message\":\"Not find a specified file!\"}", body);
		// A 500 whose message mentions 404 is also treated as a missing file.
		assertEquals(612, statusOf(new IobsCoreException(500, "remote said 404")));
	}

	@Test
	void codesMapAsTheRulesSay() {
		assertEquals(410, statusOf(new IobsCoreException(410, "expired")));
		assertEquals(599, statusOf(new IobsCoreException(500, "boom")));
		assertEquals(599, statusOf(new IobsCoreException(599, "boom")));
		// An exception without a code and one of a foreign type both fall to 599, like any 500.
		assertEquals(599, statusOf(new IobsCoreException("no code", null)));
		assertEquals(599, statusOf(new IllegalStateException("foreign")));
		assertEquals(401, statusOf(new IobsCoreException(401, "refused")));
	}
}

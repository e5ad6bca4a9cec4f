/*
 * Checks that an HTTP-style GMT date parses to epoch milliseconds and that text which is not such
 * a date gives -1.
 */
package com.pingan.iobs.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

	@Test
	void parsesGmtDatesAndGivesMinusOneForJunk() {
		assertEquals(1257755177000L, DateUtils.parseStrToGMT("Mon, 09 Nov 2009 08:26:17 GMT"));
		assertEquals(-1, DateUtils.parseStrToGMT("yesterday"));
		assertEquals(-1, DateUtils.parseStrToGMT(""));
	}
}

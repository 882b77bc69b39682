/*
 * Checks conversion of a seconds-only duration to milliseconds.
 */
package com.selrobex.drasator.util;

import static org.junit.Assert.assertEquals;

import javax.xml.datatype.DatatypeFactory;

import org.junit.Test;

public class DurationUtilsTest {

	@Test
	public void thirtyDaysOfSecondsInMillis() throws Exception {
		// 30 days × 86400 s = 2592000 s; × 1000 gives the expected milliseconds.
		assertEquals(2592000000L, DurationUtils.toMillis(DatatypeFactory.newInstance().newDuration("PT2592000S")));
	}
}

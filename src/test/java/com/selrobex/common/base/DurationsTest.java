/*
 * Checks that a negative duration, minus 1.5 hours in milliseconds, survives readable followed by
 * parse.
 */
package com.selrobex.common.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DurationsTest {

	@Test
	public void negativeDurationReadsBack() {
		assertEquals(-5400000L, Durations.parse(Durations.readable(-5400000L)));
	}
}

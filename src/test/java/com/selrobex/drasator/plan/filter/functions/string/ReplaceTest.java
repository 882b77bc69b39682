package com.selrobex.drasator.plan.filter.functions.string;

import com.drasator.stark.Values;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * REPLACE with a replacement that refers to a group the pattern lacks is the error value.
 */
public class ReplaceTest {

	@Test
	public void missingGroupInReplacementGivesError() {
		assertTrue(new Replace().evaluate(Values.literal("abc"), Values.literal("b"), Values.literal("$2")).isError());
	}
}

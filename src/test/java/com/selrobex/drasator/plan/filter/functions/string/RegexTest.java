package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Values;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The same pattern with other flags is compiled again, so the flags of an earlier call do not
 * carry over.
 */
public class RegexTest {

	@Test
	public void samePatternWithOtherFlags() {
		final Regex aRegex = new Regex();

		assertEquals(ValueOrError.Boolean.True, aRegex.evaluate(Values.literal("ABC"), Values.literal("abc"), Values.literal("i")));
		assertEquals(ValueOrError.Boolean.False, aRegex.evaluate(Values.literal("ABC"), Values.literal("abc")));
	}
}

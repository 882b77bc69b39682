/*
 * Checks that adding xsd:integer values gives an exact sum past Long.MAX_VALUE.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * xsd:integer is unbounded, so a sum past the 64-bit range is exact.
 */
public class AddTest {

	@Test
	public void integerSumBeyondLongRange() {
		final ValueOrError aResult = new Add().evaluate(Values.literal(Long.MAX_VALUE, Datatype.INTEGER), Values.literal(1L, Datatype.INTEGER));

		// Long.MAX_VALUE is 9223372036854775807, so adding 1 gives exactly one more, where long
		// arithmetic would wrap around to a negative number.
		assertEquals("9223372036854775808", ((Literal) aResult.value()).label());
	}
}

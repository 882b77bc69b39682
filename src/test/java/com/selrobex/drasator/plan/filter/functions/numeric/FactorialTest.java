package com.selrobex.drasator.plan.filter.functions.numeric;

import com.drasator.stark.Datatype;
import com.drasator.stark.Values;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The factorial of a large integer does not fit in an int, so it is the error value.
 */
public class FactorialTest {

	@Test
	public void largeIntegerGivesError() {
		assertTrue(new Factorial().evaluate(Values.literal(100000L, Datatype.INTEGER)).isError());
	}
}

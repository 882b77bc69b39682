package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The cube of an integer is exact, also past the int range.
 */
public class CubeTest {

	@Test
	public void integerCubeBeyondIntRange() {
		final ValueOrError aResult = new Cube().evaluate(Values.literal(2000L, Datatype.INTEGER));

		assertEquals("8000000000", ((Literal) aResult.value()).label());
	}
}

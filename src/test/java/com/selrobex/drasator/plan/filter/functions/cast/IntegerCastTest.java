/*
 * Checks that casting an xsd:long beyond the int range to xsd:integer keeps the full value.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * xsd:integer casts of integer subtypes keep the whole value.
 */
public class IntegerCastTest {

	@Test
	public void longBeyondIntRangeKeepsItsValue() {
		// 3000000000 is above Integer.MAX_VALUE, so a cast that went through int would not keep
		// it.
		final ValueOrError aResult = new IntegerCast().evaluate(ValueOrError.General.of(Values.literal("3000000000", Datatype.LONG)));

		final Literal aInteger = (Literal) aResult.value();
		assertEquals(Datatype.INTEGER, aInteger.datatype());
		// The label keeps all ten digits, so the value was not narrowed.
		assertEquals("3000000000", aInteger.label());
	}
}

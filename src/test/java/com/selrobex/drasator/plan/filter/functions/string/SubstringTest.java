/*
 * Evaluates SUBSTR on the six-character string foobar with a start of -4, once without a length
 * and once with one, and compares the label of the resulting literal.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * SUBSTR with a start before the first character keeps the characters at positions from start on.
 */
public class SubstringTest {

	@Test
	public void negativeStartWithoutLengthGivesWholeString() {
		// With no length, every position from -4 on is kept, which covers all of foobar.
		final ValueOrError aResult = new Substring().evaluate(Values.literal("foobar"), Values.literal(-4L, Datatype.INTEGER));

		assertEquals("foobar", ((Literal) aResult.value()).label());
	}

	@Test
	public void endBeforeFirstCharacterGivesEmptyString() {
		// A length of 2 covers only positions -4 and -3, which hold no characters, so the label is
		// empty.
		final ValueOrError aResult = new Substring().evaluate(Values.literal("foobar"), Values.literal(-4L, Datatype.INTEGER), Values.literal(2L, Datatype.INTEGER));

		assertEquals("", ((Literal) aResult.value()).label());
	}
}

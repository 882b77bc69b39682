package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Values;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Effective boolean value of numbers: zero and NaN are false.
 */
public class EvalUtilTest {

	@Test
	public void nanIsFalse() {
		assertEquals(ValueOrError.Boolean.False, EvalUtil.ebv(Values.literal(Double.NaN)));
	}
}

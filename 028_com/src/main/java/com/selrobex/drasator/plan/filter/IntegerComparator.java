/*
 * Orders two literals by their int values, widened to long for the comparison.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Longs;
import com.drasator.stark.Literal;

class IntegerComparator implements FixedTypeComparator {

	@Override
	public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
		return ValueOrError.Int.normalize(Longs.compare(Literal.intValue(theLeft), Literal.intValue(theRight)));
	}
}

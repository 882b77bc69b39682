/*
 * Orders two literals by their signed long values, passing the result through
 * ValueOrError.Int.normalize for filter evaluation.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Longs;
import com.drasator.stark.Literal;

class LongComparator implements FixedTypeComparator {

	@Override
	public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
		return ValueOrError.Int.normalize(Longs.compare(Literal.longValue(theLeft), Literal.longValue(theRight)));
	}
}

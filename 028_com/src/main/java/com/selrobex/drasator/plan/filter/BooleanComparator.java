/*
 * Compares two boolean literals by value, with false ordering before true, and returns the
 * normalized sign.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Booleans;
import com.drasator.stark.Literal;

class BooleanComparator implements FixedTypeComparator {
	public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
		return ValueOrError.Int.normalize(Booleans.compare(Literal.booleanValue(theLeft), Literal.booleanValue(theRight)));
	}
}

/*
 * Orders two literals by their float values through Floats.compare, normalizing the result; labels
 * are read with Literal.floatValue without any datatype check.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Floats;
import com.drasator.stark.Literal;

class FloatComparator implements FixedTypeComparator {

	@Override
	public ValueOrError.Int compare(final Literal theLeft, final Literal theRight) {
		return ValueOrError.Int.normalize(Floats.compare(Literal.floatValue(theLeft), Literal.floatValue(theRight)));
	}
}

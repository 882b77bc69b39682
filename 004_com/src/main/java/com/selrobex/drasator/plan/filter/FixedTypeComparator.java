/*
 * Compares two literals of a fixed type, giving a signed result or an error.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

interface FixedTypeComparator {

	ValueOrError.Int compare(final Literal theLeft, final Literal theRight);
	
}

package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

/**
 * A comparator to be used when the types of provided values are known. This interface allows for comparators to use internal in-lined
 * representations of values when possible.
 *
 */
interface FixedTypeComparator {

	ValueOrError.Int compare(Literal theLeft, Literal theRight);

	/**
	 * Default orders inlined values as signed longs. Types whose inlined bits do not sort that way
	 * must override this, as FloatComparator does.
	 */
	default ValueOrError.Int compareInlined(long x, long y) {
		return ValueOrError.Int.normalize(Long.compare(x, y));
	}


}

/*
 * Orders literals by the lexical order of their labels alone, ignoring datatype and language.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

class StringComparator implements FixedTypeComparator {

	@Override
	public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
		return stringCompare(theLeft, theRight);
	}

	private ValueOrError.Int stringCompare(final Literal theLiteral, final Literal theOther) {
		return ValueOrError.Int.normalize(theLiteral.label().compareTo(theOther.label()));
	}

	/**
	 * Callers must not send string values through this path, because it throws
	 * UnsupportedOperationException.
	 */
	@Override
	public ValueOrError.Int compareInlined(long theLeftValue, long theRightValue) {
		throw new UnsupportedOperationException();
	}
}

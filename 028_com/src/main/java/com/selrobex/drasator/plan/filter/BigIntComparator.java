/*
 * Orders two integer literals and returns the sign as a normalized ValueOrError.Int. It uses long
 * comparison when both are LongIntegerLiteral and arbitrary-precision comparison otherwise.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Longs;
import com.drasator.stark.Literal;
import com.drasator.stark.impl.LongIntegerLiteral;

class BigIntComparator implements FixedTypeComparator {
	private static boolean isLongLiteral(Literal theLiteral) {
		return theLiteral instanceof LongIntegerLiteral;
	}
	
	public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
		// The fast path avoids building big integers; a mixed pair, such as one long literal and
		// one other integer literal, takes the integerValue path.
		if (isLongLiteral(theLeft) && isLongLiteral(theRight)) {
			return ValueOrError.Int.normalize(Longs.compare(Literal.longValue(theLeft), Literal.longValue(theRight)));
		} else {
			return ValueOrError.Int.normalize(Literal.integerValue(theLeft).compareTo(Literal.integerValue(theRight)));
		}
	}
}

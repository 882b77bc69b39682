/*
 * Orders string literals that agree on having a language tag or not, and errors when only one side
 * has a tag.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

class LangStringComparator implements FixedTypeComparator {

	@Override
	public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
		if (theLeft.lang().isPresent()) {

			if (theRight.lang().isPresent()) {
				int aResult = theLeft.label().compareTo(theRight.label());
				// The label decides first, and the tag breaks ties: "a"@en against "a"@fr compares
				// "en" with "fr" and gives a negative result.
				return ValueOrError.Int.normalize(aResult == 0 ? theLeft.lang().get().compareTo(theRight.lang().get()) : aResult);
			}

		}
		else if (! theRight.lang().isPresent()) {
			return ValueOrError.Int.normalize(theLeft.label().compareTo(theRight.label()));
		}

		// Reached only when exactly one side has a tag.
		return ValueOrError.Int.Error;
	}

	@Override
	public ValueOrError.Int compareInlined(long x, long y) {
		throw new UnsupportedOperationException();
	}

}

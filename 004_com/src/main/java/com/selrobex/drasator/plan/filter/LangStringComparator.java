/*
 * Orders two tagged literals by tag and then, on equal tags, by label, and two untagged literals
 * by label alone; a tagged literal paired with an untagged one gives Error.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

class LangStringComparator implements FixedTypeComparator {

	@Override
	public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
		if (theLeft.lang().isPresent()) {
			if (theRight.lang().isPresent()) {
				int aResult = theLeft.lang().get().compareTo(theRight.lang().get());
				return ValueOrError.Int.normalize(aResult == 0 ? theLeft.label().compareTo(theRight.label()) : aResult);
			}
		} else if (!theRight.lang().isPresent()) {
			return ValueOrError.Int.normalize(theLeft.label().compareTo(theRight.label()));
		}
		return ValueOrError.Int.Error;
	}
}

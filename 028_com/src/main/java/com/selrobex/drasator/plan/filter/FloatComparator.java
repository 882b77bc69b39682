/*
 * Orders float literals by float value, either from the literals or from inlined bit patterns.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.primitives.Floats;
import com.drasator.stark.Literal;

class FloatComparator implements FixedTypeComparator {

	@Override
	public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
		return ValueOrError.Int.normalize(Floats.compare(Literal.floatValue(theLeft), Literal.floatValue(theRight)));
	}

	/**
	 * Each long holds float bits in its low 32 bits, and the int cast drops the rest.
	 * Float.compare sorts NaN above every other value and -0.0 below 0.0.
	 */
	@Override
	public ValueOrError.Int compareInlined(long theLeftValue, long theRightValue) {
		// compare in the reduced precision
		float aLeftFloat = Float.intBitsToFloat((int) theLeftValue);
		float aRightFloat = Float.intBitsToFloat((int) theRightValue);

		return ValueOrError.Int.normalize(Float.compare(aLeftFloat, aRightFloat));
	}

}

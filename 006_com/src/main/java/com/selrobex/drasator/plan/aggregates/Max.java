/*
 * Tracks the largest literal seen so far using LiteralComparator's greater-than test and reports
 * it, or null before any value arrives.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.expr.Compare;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

final class Max
	extends AbstractAggregateFunction {

	private Literal mMax = null;

	private final LiteralComparator mComparator = new LiteralComparator();

	protected Max(final boolean theDistinct, final ValueProvider theValueProvider) {
		super(theDistinct, theValueProvider);
	}

	protected Max(final Max theMax) {
		super(theMax);
	}

	@Override
	protected Value _getValue() {
		return mMax;
	}

	@Override
	protected void aggregate(final Value theValue, final long theMultiplicity) throws ValueProviderException {
		if (theValue instanceof Literal) {
			final Literal aLiteral = (Literal) theValue;
			// Only a strictly greater value replaces the current maximum, so among equal values
			// the first one is kept; multiplicity has no effect.
			if (mMax == null || mComparator.compare(aLiteral, mMax, Compare.Op.GT)) {
				mMax = aLiteral;
			}
		}
		else {
			// Any value that is not a literal, such as a resource, stops aggregation with an
			// exception.
			throw new ValueProviderException("Invalid value '" + theValue + "' provided to Max aggregate, only literal values are allowed");
		}
	}

	@Override
	public Max copy() {
		// The field starts as null, so the copy holds no maximum until it sees values of its own.
		return new Max(this);
	}
}

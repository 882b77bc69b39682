/*
 * Tracks the smallest literal seen so far using LiteralComparator's less-than test and reports it,
 * or null before any value arrives.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.expr.Compare;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

final class Min
	extends AbstractAggregateFunction {

	private Literal mMin = null;

	private final LiteralComparator mComparator = new LiteralComparator();

	protected Min(final boolean theDistinct, final ValueProvider theValueProvider) {
		super(theDistinct, theValueProvider);
	}

	protected Min(final Min theMin) {
		super(theMin);
	}

	@Override
	protected Value _getValue() {
		return mMin;
	}

	@Override
	protected void aggregate(final Value theValue, final long theMultiplicity) throws ValueProviderException {
		if (theValue instanceof Literal) {
			final Literal aLiteral = (Literal) theValue;
			// Only a strictly smaller value replaces the current minimum, so among equal values
			// the first one is kept; multiplicity has no effect.
			if (mMin == null || mComparator.compare(aLiteral, mMin, Compare.Op.LT)) {
				mMin = aLiteral;
			}
		}
		else {
			// Any value that is not a literal, such as a resource, stops aggregation with an
			// exception.
			throw new ValueProviderException("Invalid value '" + theValue + "' provided to Min aggregate, only literal values are allowed");
		}
	}

	@Override
	public Min copy() {
		// The field starts as null, so the copy holds no minimum until it sees values of its own.
		return new Min(this);
	}
}

/*
 * Counts solutions by adding each one's multiplicity to a running long and reports the total as an
 * xsd:integer literal. A distinct count over a wildcard expression keeps every solution seen in a
 * set, so repeats add nothing. Other cases bind the expression to the solution and either test a
 * long value it provides or fall back to the base class handling.
 */
package com.selrobex.drasator.plan.aggregates;

import com.carrotsearch.hppc.LongOpenHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ProvidesLong;
import com.google.common.collect.Sets;

import java.util.Set;

import org.openrdf.model.Value;

final class Count
	extends AbstractAggregateFunction {

	private long mCount = 0L;
	/**
	 * Created only for a distinct count over a wildcard expression, and null otherwise; when
	 * present, compute takes the early-return path.
	 */
	private final Set<ValueSolution> mSolutions;
	private final ProvidesLong mLongProvider;
	private final LongSet mIndexes;

	Count(final boolean theDistinct, final ValueProvider theValueProvider) {
		super(theDistinct, theValueProvider);
		mSolutions = theDistinct && ValueProviders.isWildcard(theValueProvider) ? Sets.<ValueSolution>newHashSet() : null;
		mLongProvider = theValueProvider instanceof ProvidesLong && mSolutions != null ? (ProvidesLong) theValueProvider : null;
		mIndexes = theDistinct && mLongProvider != null ? new LongOpenHashSet() : null;
	}

	protected Count(final Count theCount) {
		this(theCount.mDistinct, theCount.mValueExpression);
	}

	@Override
	protected void compute(final ValueSolution theSolution) throws ValueProviderException {
		if (mSolutions != null) {
			// Only the first occurrence of a solution counts, and it counts once whatever its
			// multiplicity.
			if (mSolutions.add(theSolution)) {
				aggregate(Values.TRUE, 1L);
			}
			return;
		}
		// The expression must be bound to the current solution before any value is read from it.
		mValueExpression.setSolution(theSolution);
		if (mLongProvider != null) {
			final long aLongValue = mLongProvider.longValue();
			// A long value of 0 is not counted.
			if (aLongValue != 0L) {
				if (mDistinct) {
					if (mIndexes.add(aLongValue)) {
						aggregate(Values.TRUE, 1L);
					}
				}
				else {
					aggregate(Values.TRUE, theSolution.getMultiplicity());
				}
			}
		}
		else {
			super.compute(theSolution);
		}
	}

	@Override
	protected void aggregate(final Value theValue, final long theMultiplicity) {
		// The value itself is ignored and only the multiplicity counts: solutions with
		// multiplicities 2 and 3 give a count of 5.
		mCount += theMultiplicity;
	}

	@Override
	protected Value _getValue() {
		return DrasatorValueFactory.instance().createLiteral(mCount, DrasatorValueFactory.XSD.INTEGER);
	}

	@Override
	public Count copy() {
		// Built from the flag and expression alone, so the copy starts at zero with empty sets.
		return new Count(this);
	}
}

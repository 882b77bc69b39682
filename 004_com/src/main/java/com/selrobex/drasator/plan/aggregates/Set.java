/*
 * Collects the distinct nonzero long values that the single argument variable takes across
 * solutions, and returns them in ascending order as an array literal. compute feeds the sorted
 * set, _getValue turns it into the array, and reset empties it between uses.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.List;
import java.util.SortedSet;

import org.openrdf.model.Value;

public class Set extends AbstractAggregate {

	/**
	 * A tree set drops duplicates and keeps ascending order, so adding 5, 2, 5 gives [2, 5].
	 */
	private final SortedSet<Long> mValues = Sets.newTreeSet();

	public Set() {
		super(AnalyticsVocabulary.set.stringValue());
	}

	/**
	 * The copy starts with an empty value set, because only the parent state is passed on.
	 */
	public Set(final Set theAgg) {
		super(theAgg);
	}

	public void reset() {
		mValues.clear();
	}

	@Override
	protected Value _getValue() throws ExpressionEvaluationException {
		return new ArrayLiteral(Longs.toArray(mValues));
	}

	@Override
	protected void compute(final ValueSolution theValueSolution) throws ExpressionEvaluationException {
		// The argument must be a Variable, or the cast throws ClassCastException.
		final long aValue = ((Variable)getArg()).longValue(theValueSolution);
		// A value of zero is never recorded.
		if (aValue != 0L) {
			mValues.add(aValue);
		}
	}

	@Override
	protected void aggregate(final long theMultiplicity, final Value theValue, final Value... theOtherValues) throws ExpressionEvaluationException {
		// nothing, we only operate on raw long values
	}

	@Override
	public void setArgs(final List<Expression> theArgs) {
		// Any argument count other than one throws IllegalArgumentException.
		Preconditions.checkArgument(theArgs.size() == 1, "Set aggregate function takes one argument, %d found", theArgs.size());
		super.setArgs(theArgs);
	}

	@Override
	public Set copy() {
		return new Set(this);
	}
}

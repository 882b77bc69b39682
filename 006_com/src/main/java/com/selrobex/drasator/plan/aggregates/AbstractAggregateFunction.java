package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Set;

import org.openrdf.model.Value;

/**
 * <p>A base implementation for the supported aggregate functions</p>
 */
abstract class AbstractAggregateFunction implements AggregateFunction {
	/**
	 * The distinct flag, <code>true</code> indicates that only one of each distinct value should be used
	 */
	protected final boolean mDistinct;
	/**
	 * The expression who's value should be extracted and "aggregated"
	 */
	protected final ValueProvider mValueExpression;
	/**
	 * The set of values that have been seen when and if distinct is in use
	 */
	private final Set<Value> mValues;
	/**
	 * A flag for if an error occurred during evaluation
	 */
	private boolean mFailed = false;

	AbstractAggregateFunction(boolean theDistinct, ValueProvider theValueExpr) {
		mDistinct = theDistinct;
		mValueExpression = theValueExpr;
		// The seen-value set exists only for DISTINCT and is read only when mDistinct is true, so
		// non-distinct aggregates never allocate or touch it.
		mValues = mDistinct ? Sets.<Value>newHashSet() : null;
	}

	public AbstractAggregateFunction(AbstractAggregateFunction theAggregate) {
		// Only the flag and a copy of the expression carry over; the seen values and the failure
		// flag start fresh in the copy.
		this(theAggregate.mDistinct, theAggregate.mValueExpression.copy());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName().toUpperCase() + "(" + (mDistinct ? "DISTINCT " : "")
				+ mValueExpression + ")";
	}

	public final void apply(ValueSolution theValue) {
		// After the first evaluation error, later solutions are ignored and getValue reports
		// VALUE_NOT_BOUND for the whole group.
		if (mFailed) {
			return;
		}

		try {
			compute(theValue);
		} catch (ValueProviderException e) {
			mFailed = true;
		}
	}

	protected void compute(ValueSolution theValue) throws ValueProviderException {
		mValueExpression.setSolution(theValue);
		Value aValue = mValueExpression.get();

		// A null (unbound) value is skipped without counting and without failing the aggregate.
		if (aValue != null) {
			if (mDistinct) {
				// Make sure that this is a distinct value before trying to aggregate it
				if (mValues.add(aValue)) {
					aggregate(aValue, 1);
				}
			}
			else {
				// Weight the value by the multiplicity of the solution
				aggregate(aValue, theValue.getMultiplicity());
			}
		}
	}

	public Value getValue() {
		if (mFailed) {
			return ValueProviders.VALUE_NOT_BOUND;
		}

		return _getValue();
	}

	public final boolean isDistinct() {
		return mDistinct;
	}

	@Override
	public ValueProvider getExpression() {
		return mValueExpression;
	}

	protected abstract void aggregate(Value theValue, long theCount)
			throws ValueProviderException;

	protected abstract Value _getValue();

	@Override
	public int hashCode() {
		// Uses the same fields as equals (class, distinct flag, expression); seen values and
		// failure state affect neither.
		return Objects.hashCode(getClass().getSimpleName(), mDistinct, mValueExpression);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		else if (obj == this) {
			return true;
		}
		else if (obj instanceof AbstractAggregateFunction && getClass() == obj.getClass()) {
			AbstractAggregateFunction aFunc = (AbstractAggregateFunction) obj;
			return mDistinct == aFunc.mDistinct
					&& Objects.equal(mValueExpression, aFunc.mValueExpression);
		}
		else {
			return false;
		}
	}
}

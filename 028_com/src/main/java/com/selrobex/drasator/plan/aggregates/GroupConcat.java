/*
 * Implements GROUP_CONCAT: it collects the lexical form of each aggregated value into a list, once
 * per unit of multiplicity, and joins them with a fixed separator when the value is read. The list
 * is created on the first aggregate call and cleared by reset and initialize. With no values ever
 * aggregated, the result is an empty-string literal.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.stream.Collectors;

final class GroupConcat extends AbstractAggregate {

	private static final ValueOrError EMPTY = ValueOrError.General.of(Values.literal(""));
	private Collection<String> mValues;
	private String mSep;

	GroupConcat(boolean theDistinct, Expression theSepProvider, Expression theValueProvider) {
		super(theDistinct, Lists.newArrayList(theValueProvider), "GROUP_CONCAT");
		// The separator must be a Constant, which is read once here as its lexical form; otherwise
		// Preconditions throws IllegalArgumentException.
		Preconditions.checkArgument(theSepProvider != null && theSepProvider instanceof Constant);
		mSep = Value.lex(((Constant)theSepProvider).getValue().value());
	}

	/**
	 * Only the separator is carried over, so the copy starts with no collected values.
	 */
	private GroupConcat(GroupConcat theAggregate) {
		super(theAggregate);
		mSep = theAggregate.mSep;
	}

	public void reset() {
		super.reset();
		if (mValues != null) {
			mValues.clear();
		}
	}

	public void initialize() {
		if (mValues != null) {
			mValues.clear();
		}
	}

	public String getSep() {
		return mSep;
	}

	public ValueOrError aggregate(long theMultiplicity, Value theValue, Value... theOtherValues) {
		if (mValues == null) {
			mValues = Lists.newArrayList();
		}
		final String aStrValue = Value.lex(theValue);

		// Multiplicity expands into repeats: aggregating "a" with multiplicity 2 and then "b" with
		// 1 under separator "," gives "a,a,b". A multiplicity of 0 adds nothing.
		for (int i = 0; i < theMultiplicity; i++) {
			mValues.add(aStrValue);
		}
		// Returns null because the result is only produced by _getValue.
		return null;
	}

	@Override
	protected ValueOrError _getValue() {
		if (mValues == null) {
			return EMPTY;
		} else {
			return ValueOrError.General.of(Values.literal(mValues.stream().collect(Collectors.joining(mSep))));
		}
	}

	public GroupConcat copy() {
		return new GroupConcat(this);
	}

	@Override
	public String toString() {
		return Aggregates.toExplainString(PlanVarInfo.EMPTY, this);
	}

	@Override
	public boolean equals(Object obj) {
		// The cast is reached only once super.equals has accepted obj. Instances with different
		// separators are then never equal.
		if (super.equals(obj)) {
			return ((GroupConcat)obj).getSep().equals(mSep);
		}
		return false;
	}
}

/*
 * Joins the string forms of a value expression across solutions into one literal, using a
 * separator read from the first solution applied. A distinct instance drops repeated strings but
 * keeps first-seen order. Once any value is unbound or its expression throws, the instance is
 * marked failed and reports unbound from then on.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;

import org.openrdf.model.Value;

final class GroupConcat implements AggregateFunction {

	private final ValueProvider mSepProvider;
	private final Collection<String> mValues;
	private final boolean mDistinct;
	private final ValueProvider mValueProvider;

	/**
	 * Null until the first apply, which resolves it once; later solutions never change the
	 * separator.
	 */
	private String mSep;
	/**
	 * Sticky failure flag: once set, apply ignores all further input.
	 */
	private boolean mFailed = false;

	protected GroupConcat(final ValueProvider theSepProvider, final boolean theDistinct, final ValueProvider theValueProvider) {
		Preconditions.checkNotNull(theSepProvider);
		// A LinkedHashSet both removes duplicates and keeps insertion order, so DISTINCT
		// "a","b","a" joins to "a b" with a space separator.
		mValues = theDistinct ? Sets.<String>newLinkedHashSet() : Lists.<String>newArrayList();
		mDistinct = theDistinct;
		mSepProvider = theSepProvider;
		mValueProvider = theValueProvider;
	}

	/**
	 * The copy gets copies of both expressions and empty values, and its separator and failed flag
	 * start out unset.
	 */
	protected GroupConcat(final GroupConcat theAggregate) {
		mDistinct = theAggregate.isDistinct();
		mValueProvider = theAggregate.getExpression().copy();
		mSepProvider = theAggregate.mSepProvider.copy();
		mValues = mDistinct ? Sets.<String>newLinkedHashSet() : Lists.<String>newArrayList();
	}

	@Override
	public Value getValue() {
		// With no solution applied the separator is still null, so an empty group gives an
		// empty-string literal rather than unbound.
		return mFailed ? ValueProviders.VALUE_NOT_BOUND : Values.literal(mSep == null ? "" : Joiner.on(mSep).join(mValues));
	}

	@Override
	public boolean isDistinct() {
		return mDistinct;
	}

	@Override
	public void apply(final ValueSolution theValue) {
		if (mFailed) {
			return;
		}
		try {
			if (mSep == null) {
				mSepProvider.setSolution(theValue);
				final Value aSepValue = mSepProvider.get();
				// When the separator expression yields null, a single space is used.
				mSep = aSepValue == null ? " " : aSepValue.stringValue();
			}
			mValueProvider.setSolution(theValue);
			final Value aValue = mValueProvider.get();
			if (aValue == ValueProviders.VALUE_NOT_BOUND) {
				mFailed = true;
			}
			else {
				// Each solution adds one string whatever its multiplicity.
				mValues.add(aValue.stringValue());
			}
		}
		catch (ValueProviderException e) {
			mFailed = true;
		}
	}

	@Override
	public ValueProvider getExpression() {
		return mValueProvider;
	}

	@Override
	public GroupConcat copy() {
		return new GroupConcat(this);
	}
}

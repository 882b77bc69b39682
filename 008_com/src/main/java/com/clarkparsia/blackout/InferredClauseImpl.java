/*
 * Stores a resolvent's body and head through ClauseImpl and also keeps the two premises, so a
 * premise of an inferred clause is never null.
 */
package com.clarkparsia.blackout;

import com.google.common.base.Preconditions;

/**
 * Implementation of a clause inferred from two premises.
 */
final class InferredClauseImpl extends ClauseImpl implements InferredClause {

	private final Clause mMainPremise;

	private final Clause mSidePremise;

	InferredClauseImpl(final Iterable<Term> theBody, final Term theHead, final Clause theMainPremise, final Clause theSidePremise) {
		super(theBody, theHead);
		// Preconditions.checkNotNull throws a NullPointerException at construction if either
		// premise is null.
		mMainPremise = Preconditions.checkNotNull(theMainPremise);
		mSidePremise = Preconditions.checkNotNull(theSidePremise);
	}

	@Override
	public Clause mainPremise() {
		return mMainPremise;
	}

	@Override
	public Clause sidePremise() {
		return mSidePremise;
	}
}

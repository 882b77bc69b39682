package com.clarkparsia.blackout;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * <p>The selection that unfolds one IDB predicate: the clauses that define the predicate have their heads selected
 * and the atoms on the predicate in the bodies of the others are selected, so that saturation replaces each such atom
 * with the bodies of the definitions. Nothing is selected if a definition of the predicate is not unfoldable (see
 * {@link ClauseUtilities#isUnfoldable(Clause)}).</p>
 */
final class SelectionFunctionUnfoldGreedy implements SelectionFunction {

	private final long mPredicate;

	private final boolean mUnfoldable;

	SelectionFunctionUnfoldGreedy(final long thePredicate, final Set<Clause> theClauses) {
		mPredicate = thePredicate;
		mUnfoldable = ClauseUtilities.isUnfoldable(thePredicate, theClauses);
	}

	@Override
	public SelectionInfo selectAtoms(final Clause theClause) {
		if (!mUnfoldable) {
			return SelectionInfo.none(theClause);
		}

		final Term aHead = theClause.getHead();
		if (aHead.getType() != TermType.QUERY_HEAD && ((FunctionalTerm) aHead).getPredicateID() == mPredicate) {
			return SelectionInfo.head(theClause);
		}

		final List<Integer> aSelected = Lists.newArrayList();
		for (int i = 0; i < theClause.getBody().size(); i++) {
			final Term aAtom = theClause.getBody().get(i);
			if (SelectionFunctionSaturate.isResolvable(aAtom) && ((FunctionalTerm) aAtom).getPredicateID() == mPredicate) {
				aSelected.add(i);
			}
		}
		return SelectionInfo.body(theClause, aSelected);
	}
}

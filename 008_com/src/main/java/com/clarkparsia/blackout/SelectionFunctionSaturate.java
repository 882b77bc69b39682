package com.clarkparsia.blackout;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>The selection of the saturation, which resolves away the Skolem function terms of the clauses: a clause with a
 * function term in its head has its head selected; any other clause has its body atoms with function terms selected
 * or, if there are none, all its body atoms that resolution applies to. Clauses without function terms thus resolve
 * only with clauses whose heads have them.</p>
 */
final class SelectionFunctionSaturate implements SelectionFunction {

	@Override
	public SelectionInfo selectAtoms(final Clause theClause) {
		if (ClauseUtilities.hasFunctionalTermsInHead(theClause)) {
			return SelectionInfo.head(theClause);
		}

		final List<Integer> aFunctional = Lists.newArrayList();
		final List<Integer> aAll = Lists.newArrayList();
		for (int i = 0; i < theClause.getBody().size(); i++) {
			final Term aAtom = theClause.getBody().get(i);
			if (isResolvable(aAtom)) {
				aAll.add(i);
				if (aAtom.getDepth() > 1) {
					aFunctional.add(i);
				}
			}
		}

		return SelectionInfo.body(theClause, aFunctional.isEmpty() ? aAll : aFunctional);
	}

	/**
	 * Built-ins are evaluated, not derived, so no head ever matches them.
	 */
	static boolean isResolvable(final Term theAtom) {
		return theAtom.getType() != TermType.SWRL_BUILTIN && theAtom instanceof FunctionalTerm;
	}
}

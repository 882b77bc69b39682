/*
 * Places each clause right after the already placed clause whose body it shares the most scored
 * terms with. Clauses are first sorted with ClauseSizeOrderingComparator; the first one seeds the
 * list, and each later one is scored against every placed clause by similarity before it is
 * inserted.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class ClauseSorter {

	static List<Clause> sortBySimilarity(Iterable<Clause> theClauses) {

		final List<Clause> aList = Lists.newArrayList();

		final Iterator<Clause> aIterator = Ordering.from(new ClauseSizeOrderingComparator()).immutableSortedCopy(theClauses).iterator();
		if (aIterator.hasNext()) {
			aList.add(aIterator.next());
		}

		while (aIterator.hasNext()) {

			final Clause aCurrClause = aIterator.next();

			int aMaxSimiliar = -1;
			int aIndexToInsert = -1;
			int i = 0;

			for (Clause aClause : aList) {
				int s = similarity(aCurrClause, aClause);
				// Using >= means a later entry wins a tie, so the new clause lands after the last
				// of several equally similar clauses; scores are never below zero, so the first
				// comparison always sets an index.
				if (s >= aMaxSimiliar) {
					aMaxSimiliar = s;
					aIndexToInsert = i;
				}
				i++;
			}

			if (aIndexToInsert == -1) {
				aList.add(aCurrClause);
			}
			else {
				// Inserting at index + 1 shifts every clause after the best match back by one
				// position.
				aList.add(aIndexToInsert + 1, aCurrClause);
			}
		}

		return aList;
	}

	/**
	 * Each term of theClause that also appears in the other body adds 1, a class assertion adds 1
	 * more, and each literal argument adds 1 more, so a shared class assertion with one literal
	 * argument scores 3.
	 */
	private static int similarity(final Clause theClause, final Clause theOtherClause) {
		int aSimilarity = 0;

		final Set<Term> aOtherClauseBodyAsSet = Sets.newHashSet(theOtherClause.getBody());

		for (Term aTerm : theClause.getBody()) {

			if (aOtherClauseBodyAsSet.contains(aTerm)) {

				aSimilarity++;

				if (aTerm.getType() == TermType.CLASS_ASSERTION) {
					aSimilarity++;
				}

				for (Term aArg : aTerm.getArguments()) {
					if (aArg.getType() == TermType.LITERAL) {
						aSimilarity++;
					}
				}
			}
		}

		return aSimilarity;
	}

}

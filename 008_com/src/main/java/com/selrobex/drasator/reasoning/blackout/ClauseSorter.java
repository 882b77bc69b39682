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

	/**
	 * Greedy ordering. Clauses are first sorted by ClauseSizeOrderingComparator, and each one is
	 * then inserted right after the most similar clause already placed. Because the test is >=,
	 * ties go to the later position. The cost is quadratic in the number of clauses.
	 */
	static List<Clause> sortBySimilarity(final Iterable<Clause> theClauses) {
		final List<Clause> aList = Lists.newArrayList();

		// iterate over the sorted clauses and insert each one right after the already placed clause
		// it is most similar to
		final Iterator<Clause> aIterator = Ordering.from(new ClauseSizeOrderingComparator())
		                                           .immutableSortedCopy(theClauses).iterator();

		if (aIterator.hasNext()) {
			aList.add(aIterator.next());
		}
		while (aIterator.hasNext()) {
			final Clause aCurrClause = aIterator.next();

			int aMaxSimiliar = -1;
			int aIndexToInsert = -1;
			int i = 0;

			for (final Clause aClause : aList) {
				final int s = similarity(aCurrClause, aClause);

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
				aList.add(aIndexToInsert + 1, aCurrClause);
			}
		}

		return aList;
	}

	/**
	 * Each body term of theClause that is also in the other body scores 1. A class assertion
	 * scores 1 more, and so does each literal argument. Example: a shared class assertion plus a
	 * shared term with one literal argument gives 2 + 2 = 4. Membership uses Term equality, so
	 * duplicate terms in theClause are each counted.
	 */
	private static int similarity(final Clause theClause, final Clause theOtherClause) {
		// counts the common body terms, with extra weight for class assertions and literal arguments
		int aSimilarity = 0;

		final Set<Term> aOtherClauseBodyAsSet = Sets.newHashSet(theOtherClause.getBody());

		for (final Term aTerm : theClause.getBody()) {
			if (aOtherClauseBodyAsSet.contains(aTerm)) {
				aSimilarity++;

				if (aTerm.getType() == TermType.CLASS_ASSERTION) {
					// class assertions count twice
					aSimilarity++;
				}

				// each literal argument of the term adds to the similarity
				for (final Term aArg : aTerm.getArguments()) {
					if (aArg.getType() == TermType.LITERAL) {
						aSimilarity++;
					}
				}
			}
		}

		return aSimilarity;
	}
}

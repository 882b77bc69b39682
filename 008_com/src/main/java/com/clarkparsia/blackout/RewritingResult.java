package com.clarkparsia.blackout;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * <p>The result of a rewriting: the union of conjunctive queries (the clauses with the query head) and the additional
 * clauses that define the views used in them.</p>
 */
public class RewritingResult {

	private final ImmutableSet<Clause> mUCQ;

	private final ImmutableSet<Clause> mAdditionalClauses;

	public RewritingResult(final Iterable<Clause> theClauses) {
		final ImmutableSet.Builder<Clause> aUCQ = ImmutableSet.builder();
		final ImmutableSet.Builder<Clause> aAdditional = ImmutableSet.builder();
		for (Clause aClause : theClauses) {
			if (aClause.getHead().getType() == TermType.QUERY_HEAD) {
				aUCQ.add(aClause);
			}
			else {
				aAdditional.add(aClause);
			}
		}
		mUCQ = aUCQ.build();
		mAdditionalClauses = aAdditional.build();
	}

	/**
	 * @return the query clauses of the rewriting, in the order of the rewriting
	 */
	public Set<Clause> getUCQ() {
		return mUCQ;
	}

	/**
	 * @return the clauses that are no query clauses: the definitions of the views the query clauses use
	 */
	public Set<Clause> getAdditionalClauses() {
		return mAdditionalClauses;
	}

	@Override
	public String toString() {
		return "UCQ: " + mUCQ + ", additional clauses: " + mAdditionalClauses;
	}
}

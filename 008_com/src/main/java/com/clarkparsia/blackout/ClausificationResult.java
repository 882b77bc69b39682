package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>The clauses of a knowledge base, as the clausification gives them, with the knowledge base itself.</p>
 */
public final class ClausificationResult {

	private final KnowledgeBase mKB;

	private final ImmutableSet<Clause> mClauses;

	private final ImmutableList<Clause> mConsistencyQueries;

	private ClausificationResult(final KnowledgeBase theKB, final Set<Clause> theClauses) {
		mKB = theKB;
		mClauses = ImmutableSet.copyOf(theClauses);
		mConsistencyQueries = consistencyQueries(mClauses);
	}

	/**
	 * @param theKB the knowledge base the clauses come from
	 * @return a builder that collects the clauses of the knowledge base
	 */
	public static Builder builder(final KnowledgeBase theKB) {
		return new Builder(theKB);
	}

	public KnowledgeBase getKnowledgeBase() {
		return mKB;
	}

	/**
	 * @return the clauses, in the order they were added, each once
	 */
	public Iterable<Clause> getClauses() {
		return mClauses;
	}

	public int size() {
		return mClauses.size();
	}

	/**
	 * The queries whose answers show the knowledge base and its data inconsistent: for each arity of the heads on
	 * owl:Nothing, the query {@code Q(x0, ..) <- owl:Nothing(x0, ..)}. Rewritten w.r.t. the clauses, a query has an
	 * answer iff the data contradicts the knowledge base. Empty if no clause can derive owl:Nothing.
	 *
	 * @return the consistency queries
	 */
	public Collection<Clause> getConsistencyQueries() {
		return mConsistencyQueries;
	}

	private static ImmutableList<Clause> consistencyQueries(final Iterable<Clause> theClauses) {
		final Set<Integer> aArities = Sets.newTreeSet();
		for (Clause aClause : theClauses) {
			if (ClauseUtilities.hasBottomHead(aClause)) {
				aArities.add(aClause.getHead().getArity());
			}
		}

		final ImmutableList.Builder<Clause> aQueries = ImmutableList.builder();
		for (int aArity : aArities) {
			final List<Term> aVariables = Lists.newArrayList();
			for (int i = 0; i < aArity; i++) {
				aVariables.add(TermFactory.variable(i));
			}
			final Term aBottom = TermFactory.atom(com.clarkparsia.pellet.api.term.builtins.Classes.NOTHING.getName(), TermType.CLASS_ASSERTION,
			                                      ImmutableList.copyOf(aVariables));
			aQueries.add(ClauseBuilder.newClause()
			                          .head(TermFactory.queryHead(ImmutableList.copyOf(aVariables)))
			                          .body(aBottom)
			                          .buildClause());
		}
		return aQueries.build();
	}

	@Override
	public String toString() {
		return mClauses.toString();
	}

	/**
	 * Collects the clauses of a knowledge base.
	 */
	public static final class Builder implements ClauseHandler {

		private final KnowledgeBase mKB;

		private final LinkedHashSet<Clause> mClauses = Sets.newLinkedHashSet();

		private Builder(final KnowledgeBase theKB) {
			mKB = theKB;
		}

		@Override
		public void handleClause(final Clause theClause) {
			mClauses.add(theClause);
		}

		public Builder addAll(final Iterable<Clause> theClauses) {
			for (Clause aClause : theClauses) {
				handleClause(aClause);
			}
			return this;
		}

		public ClausificationResult build() {
			return new ClausificationResult(mKB, mClauses);
		}
	}
}

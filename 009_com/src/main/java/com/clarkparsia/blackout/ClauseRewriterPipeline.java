/*
 * Runs a fixed sequence of clause rewriters, each getting the previous one's output, to turn query
 * clauses into a rewritten, optionally sorted clause set. The first stage is the only one that
 * pulls in KB clauses from the clausification, either all of them or the ones the dependency-graph
 * pruning keeps. Later stages prune empty EDBs, redundant atoms, saturate, unfold, condense,
 * introduce view atoms, prune empty EDBs again, and sort. Most stages can be switched off by a
 * RewriterOptions flag and then return their input unchanged. The non-static stages read the KB,
 * clausification and oracle held by the pipeline; the static ones use only their arguments.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.reasoning.blackout.ClauseFormatUtil;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ClauseRewriterPipeline implements ClauseRewriter {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClauseRewriterPipeline.class);

	/**
	 * Pipeline of rewriters
	 */
	private final ClauseRewriter[] mPipeline = new ClauseRewriter[] {
			new DependencyGraphPruner(),
			new EmptyEDBPruner(),
			new RedundantAtomPruner(),
			new SaturationClauseRewriter(),
			new UnfoldingClauseRewriter(),
            new CondensationClauseRewriter(),
            new ViewClauseRewriter(),
			new EmptyEDBPruner(),
			new Sorter()
	};

	/**
	 * Taken from the clausification result, so it always matches mClausificationResult.
	 */
	private final KnowledgeBase mKB;

	/**
	 * All clauses in the KB
	 */
	private final ClausificationResult mClausificationResult;

	/**
	 * Instance of {@link EmptyTermChecker} for checking for empty Atoms
	 */
	private final EmptyTermChecker mOracle;

	ClauseRewriterPipeline(ClausificationResult theClausificationResult, EmptyTermChecker theEmptyTermChecker) {
		mClausificationResult = theClausificationResult;
		mOracle = theEmptyTermChecker;
		mKB = theClausificationResult.getKnowledgeBase();
	}

	@Override
	public Set<Clause> rewrite(Set<Clause> theClauses, Options theOptions, CancelCheck theCancelCheck) throws IllegalRewritingException {
		// Stages run in array order; after each one the cancel check runs, so cancellation is
		// noticed between stages as well as inside them.
		Set<Clause> aResult = theClauses;
		for (ClauseRewriter aRewriter : mPipeline) {
			aResult = aRewriter.rewrite(aResult, theOptions, theCancelCheck);
			theCancelCheck.check();
			if (LOGGER.isTraceEnabled()) {
				// Only the first 1000 clauses are formatted, which bounds the trace output for
				// large sets.
				LOGGER.trace("After {}\n{}", aRewriter, ClauseFormatUtil.formatClauses(Iterables.limit(aResult, 1000)));
			}
		}
		return aResult;
	}

	/**
	 * Final stage: when enabled, it imposes a deterministic clause order.
	 */
	private static class Sorter implements ClauseRewriter {

		@Override
		public Set<Clause> rewrite(Set<Clause> theClauses, Options theOptions, CancelCheck theCancelCheck) {
			if (!theOptions.get(RewriterOptions.SORT_RESULT)) {
				return theClauses;
			}

			// The clauses are sorted by ClauseUtilities.orderCompound() into a list, and the
			// LinkedHashSet keeps that order for callers that iterate the result.
			return Sets.newLinkedHashSet(ClauseUtilities.orderCompound().immutableSortedCopy(theClauses));
		}
	}


	/**
	 *
	 * Prunes clauses whose head atoms are "unnecessary"
	 * according to their position in the dependency graph. To
	 * state it formally, given a set of KB Clauses and a set of Query Clauses,
	 * prunes away KB clauses whose head is definitely "not accessible" by the query clauses.
	 * E.g.,
	 * <code>
	 *     Query clauses:
	 *     head1 <- body1
	 *     KB clauses:
	 *     f <- g
	 *     g <- head1
	 *     h <- l
	 *
	 *     In the given example, all of the KB clauses will be pruned, since none of <code>f</code>, <code>g</code>
	 *     and <code>h</code> can be reached by <code>body1</code>
	 * </code>
	 *
	 */
	private class DependencyGraphPruner implements ClauseRewriter {

		@Override
		public LinkedHashSet<Clause> rewrite(Set<Clause> theClauses, Options theOptions, CancelCheck theCancelCheck) {
			if (!theOptions.get(RewriterOptions.DEPENDENCY_GRAPH_OPTIMIZATION)) {
				// With the optimization off, the query clauses come first, followed by every KB
				// clause; the LinkedHashSet drops any clause present in both, and the capacity is
				// the sum of the two sizes.
				LinkedHashSet<Clause> aResult = Sets.newLinkedHashSetWithExpectedSize(theClauses.size() + mClausificationResult.size());
				aResult.addAll(theClauses);
				Iterables.addAll(aResult, mClausificationResult.getClauses());

				return aResult;
			}


			// Without this stage no KB clause would ever enter the set, so it must stay first in
			// the pipeline.
			return Optimizer.pruneWithDependencyGraph(theClauses, mClausificationResult, theCancelCheck);
		}
	}


	/**
	 * @see Optimizer#pruneEmptyEDBs
	 */
	private class EmptyEDBPruner implements ClauseRewriter {

		/**
		 * This stage appears twice in the pipeline, once before saturation and once after view
		 * introduction, and both instances use the same flag.
		 */
		@Override
		public Set<Clause> rewrite(Set<Clause> theClauses, Options theOptions, CancelCheck theCancelCheck) {
			if (!theOptions.get(RewriterOptions.EMPTY_EDBS_OPTIMIZATION)) {
				return theClauses;
			}

			return Optimizer.pruneEmptyEDBs(theClauses, mOracle, theCancelCheck);
		}
	}

	/**
	 * Uses the KB to drop redundant body atoms; it is skipped when REDUNDANT_ATOMS_OPTIMIZATION is
	 * off.
	 */
	private class RedundantAtomPruner implements ClauseRewriter {

		@Override
		public Set<Clause> rewrite(Set<Clause> theClauses, Options theOptions, CancelCheck theCancelCheck) {
			if (!theOptions.get(RewriterOptions.REDUNDANT_ATOMS_OPTIMIZATION)) {
				return theClauses;
			}

			return Optimizer.pruneRedundantAtoms(theClauses, mKB, theCancelCheck);
		}
	}


	private class SaturationClauseRewriter implements ClauseRewriter {

		@Override
		public LinkedHashSet<Clause> rewrite(Set<Clause> theClauses, Options theOptions, CancelCheck theCancelCheck) {
			// A new SelectionFunctionSaturate is created for every call, and the saturation time
			// limit comes from SATURATION_TIMEOUT.
			return Saturator.saturate(theClauses,
			                          new SelectionFunctionSaturate(),
			                          mOracle,
			                          mKB,
			                          theCancelCheck,
			                          theOptions.get(RewriterOptions.SATURATION_TIMEOUT),
			                          theOptions);
		}
	}


	/**
	 * Greedy unfolding over the saturated set, using the same oracle and KB.
	 */
	private class UnfoldingClauseRewriter implements ClauseRewriter {

		@Override
		public LinkedHashSet<Clause> rewrite(Set<Clause> theClauses, Options theOptions, CancelCheck theCancelCheck) {
			return Saturator.unfoldGreedily(theClauses, mOracle, mKB, theOptions, theCancelCheck);
		}
	}

	private static class CondensationClauseRewriter implements ClauseRewriter {

		@Override
		public LinkedHashSet<Clause> rewrite(Set<Clause> theClauses, Options theOptions, CancelCheck theCancelCheck) {
			// Condensation bounded by CONDENSATION_TIMEOUT.
			return Optimizer.condensate(theClauses, theOptions.get(RewriterOptions.CONDENSATION_TIMEOUT), theCancelCheck);
		}
	}

	/**
	 * Replaces every predicate defined by a non-query clause with a view atom and adds one
	 * defining clause view(p) <- p for each such unary or binary head. For clauses q(x) <- A(x)
	 * and A(x) <- B(x), the first pass records A and adds view(A(v0)) <- A(v0); the second pass
	 * yields q(x) <- view(A(x)) and view(A(x)) <- B(x).
	 */
	private static class ViewClauseRewriter implements ClauseRewriter {

		@Override
		public LinkedHashSet<Clause> rewrite(Set<Clause> theClauses, Options theOptions, CancelCheck theCancelCheck) {
			// View-defining clauses are added first, so they come before the rewritten clauses in
			// iteration order.
			LinkedHashSet<Clause> result = Sets.newLinkedHashSet();
			// Names of predicates that head a non-query clause; atoms are matched by name only,
			// whatever their arity or type.
			Set<String> IDBs = Sets.newHashSet();
			for (Clause clause : theClauses) {
				Term head = clause.getHead();
				theCancelCheck.check();
				if (head.mType != TermType.QUERY_HEAD) {
					IDBs.add(head.getName());
				}
				else {
					// Query heads are neither recorded as IDBs nor given a view-defining clause.
					continue;
				}

				// Auxiliary class assertion heads still count as IDBs and get view atoms in the
				// second pass, but they receive no view-defining clause.
				if (head.mType == TermType.AUXILIARY_CLASS_ASSERTION)
					continue;

				// The defining clause uses fresh variables 0 and 1 rather than the head's own
				// arguments, so there is one generic definition per predicate occurrence.
				Term headWithVariables = null;
				if (head.getArity() == 1)
					headWithVariables = TermFactory.atom(head.getName(), head.getType(), TermFactory.variable(0));
				else if (head.getArity() == 2)
					headWithVariables = TermFactory.atom(head.getName(), head.getType(), TermFactory.variable(0), TermFactory.variable(1));

				// Heads with an arity other than 1 or 2 get no view-defining clause, but their
				// name remains in IDBs.
				if (headWithVariables == null)
					continue;

				Term view = getViewAtom(headWithVariables);

				result.add(ClauseBuilder.newClause()
						.original(head)
						.head(view)
						.body(headWithVariables)
						.buildClause());
			}

			// A second pass is needed because IDBs must be complete first; otherwise a body atom
			// naming a predicate defined by a later clause would be missed.
			for (Clause clause : theClauses) {
				result.add(introduceViews(clause, IDBs));
			}

			return result;
		}

		private ViewAtom getViewAtom(Term theTerm) {
			return TermFactory.view(theTerm);
		}

		/**
		 * Wraps the head and each body atom whose name is in theIDBs in a view atom and keeps the
		 * order of the other atoms; the new clause records theClause as its original.
		 */
		private Clause introduceViews(Clause theClause, Set<String> theIDBs) {
			Term head = theClause.getHead();
			Term newHead  = head;

			if (theIDBs.contains(head.getName()))
				newHead =  getViewAtom(head);

			List<Term> newBodyAtoms = Lists.newArrayList();

			for (Term bodyAtom : theClause.getBody()) {
				if (theIDBs.contains(bodyAtom.getName())) {

					Term newBodyAtom = getViewAtom(bodyAtom);
					newBodyAtoms.add(newBodyAtom);
					continue;
				}
				newBodyAtoms.add(bodyAtom);
			}

			return ClauseBuilder.newClause()
					.original(theClause)
					.head(newHead)
					.body(newBodyAtoms)
					.buildClause();

		}
	}
}

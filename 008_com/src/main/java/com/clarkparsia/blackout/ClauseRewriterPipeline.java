/*
 * Rewrites a set of clauses by passing it through a fixed sequence of stages, each receiving the
 * previous stage's output, and returns the last stage's result. The stages are inner classes that
 * mostly delegate to Optimizer or Saturator, several of them skipped according to RewriterOptions
 * flags. The non-static stages read the knowledge base, clausification result and empty-term
 * checker held by the enclosing instance. After every stage the cancellation point is checked and,
 * at trace level, up to 1000 clauses are logged.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.reasoning.blackout.ClauseFormatUtil;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This rewriter applies a pipeline of different rewritings,
 * the most important being the saturation</p>
 * 
 */
final class ClauseRewriterPipeline implements ClauseRewriter {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClauseRewriterPipeline.class);

	private final KnowledgeBase mKB;
	private final ClausificationResult mClausificationResult;
	private final EmptyTermChecker mOracle;

	/**
	 * Array order is execution order. EmptyEDBPruner appears twice, so with its option on,
	 * empty-EDB pruning runs both before saturation and after views are introduced. Inner stages
	 * read the outer fields only when rewrite is called, so building them before the constructor
	 * body assigns those fields is harmless.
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
	 * Create a new clause rewriter pipeline
	 * 
	 * @param theClausificationResult the clausification result for the KB
	 * @param theEmptyTermChecker the empty atom checker
	 */
	ClauseRewriterPipeline(final ClausificationResult theClausificationResult, final EmptyTermChecker theEmptyTermChecker) {

		mClausificationResult = theClausificationResult;
		mOracle = theEmptyTermChecker;
		mKB = theClausificationResult.getKnowledgeBase();
	}

////////  Methods

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<Clause> rewrite(final Set<Clause> theClauses, final Options theOptions, final CancellationPoint theCancellationPoint) throws IllegalRewritingException {
		Set<Clause> aResult = theClauses;

		// A disabled stage returns its input as is, so the result may be the very set passed in.
		for (ClauseRewriter aRewriter : mPipeline) {
			aResult = aRewriter.rewrite(aResult, theOptions, theCancellationPoint);
			// Checked between stages so cancellation is noticed even when a stage never checks it
			// itself.
			theCancellationPoint.check();
			if (LOGGER.isTraceEnabled()) {
				// Iterables.limit caps the formatted output at 1000 clauses, and the guard skips
				// formatting entirely unless tracing is on.
				LOGGER.trace("After {}\n{}", aRewriter, ClauseFormatUtil.formatClauses(Iterables.limit(aResult, 1000)));
			}
		}
		return aResult;
	}


////// Private classes

	private static class Sorter implements ClauseRewriter {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Set<Clause> rewrite(final Set<Clause> theClauses, final Options theOptions, final CancellationPoint theCancellationPoint) {
			if (!theOptions.get(RewriterOptions.SORT_RESULT)) {
				return theClauses;
			}
			// The immutable sorted copy fixes the order, and the LinkedHashSet keeps that order
			// when the result is iterated.
			return Sets.newLinkedHashSet(ClauseUtilities.orderCompound().immutableSortedCopy(theClauses));
		}
	}

	private class DependencyGraphPruner implements ClauseRewriter {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public LinkedHashSet<Clause> rewrite(final Set<Clause> theClauses, final Options theOptions, final CancellationPoint theCancellationPoint) {
			if (!theOptions.get(RewriterOptions.DEPENDENCY_GRAPH_OPTIMIZATION)) {
				// Sized for both sources so filling it does not rehash; clauses present in both
				// collapse to one entry.
				final LinkedHashSet<Clause> aResult = Sets.newLinkedHashSetWithExpectedSize(theClauses.size() + mClausificationResult.size());
				aResult.addAll(theClauses);
				Iterables.addAll(aResult, mClausificationResult.getClauses());  // not needed if DGO is applied
				return aResult;
			} else {
				// When the optimization is on, the clausification clauses are not added here, as
				// the inline comment notes.
				return Optimizer.pruneWithDependencyGraph(theClauses, mClausificationResult, theCancellationPoint);
			}
		}


	}

	private class EmptyEDBPruner implements ClauseRewriter {
		@Override
		public Set<Clause> rewrite(final Set<Clause> theClauses, final Options theOptions, final CancellationPoint theCancellationPoint) {
			if (!theOptions.get(RewriterOptions.EMPTY_EDBS_OPTIMIZATION)) {
				return theClauses;
			} else {
				return Optimizer.pruneEmptyEDBs(theClauses, mOracle, theCancellationPoint);
			}
		}
	}

	private class RedundantAtomPruner implements ClauseRewriter {
		@Override
		public Set<Clause> rewrite(final Set<Clause> theClauses, final Options theOptions, final CancellationPoint theCancellationPoint) {

			if (!theOptions.get(RewriterOptions.REDUNDANT_ATOMS_OPTIMIZATION)) {
				return theClauses;
			}

			return Optimizer.pruneRedundantAtoms(theClauses, mKB, theCancellationPoint);
		}
	}

	private class SaturationClauseRewriter implements ClauseRewriter {

		@Override
		public LinkedHashSet<Clause> rewrite(final Set<Clause> theClauses, final Options theOptions, final CancellationPoint theCancellationPoint) {
			// Always runs, with no option flag; its time limit comes from SATURATION_TIMEOUT.
			return Saturator.saturate(theClauses, 
					new SelectionFunctionSaturate(),
					mOracle, mKB, theCancellationPoint, theOptions.get(RewriterOptions.SATURATION_TIMEOUT), theOptions);
		}
	}

	private class UnfoldingClauseRewriter implements ClauseRewriter {
		@Override
		public LinkedHashSet<Clause> rewrite(final Set<Clause> theClauses, final Options theOptions, final CancellationPoint theCancellationPoint) {
			return Saturator.unfoldGreedily(theClauses, mOracle, mKB, theOptions, theCancellationPoint);
		}
	}

	private static class CondensationClauseRewriter implements ClauseRewriter {
		@Override
		public LinkedHashSet<Clause> rewrite(final Set<Clause> theClauses, final Options theOptions, final CancellationPoint theCancellationPoint) {
			return Optimizer.condensate(theClauses, theOptions.get(RewriterOptions.CONDENSATION_TIMEOUT), theCancellationPoint);
		}
	}

	private static class ViewClauseRewriter implements ClauseRewriter {

		@Override
		public LinkedHashSet<Clause> rewrite(final Set<Clause> theClauses, final Options theOptions, final CancellationPoint theCancellationPoint) {

			// First pass collects IDB names and emits view-defining clauses; second pass rewrites
			// every clause. For A(x) :- B(x) and a query clause q(x) :- A(x): A is an IDB,
			// view(A(x0)) :- A(x0) is added, and the two clauses become view(A(x)) :- B(x) and
			// q(x) :- view(A(x)).
			final LinkedHashSet<Clause> aResult = Sets.newLinkedHashSet();
			final Set<String> IDBs = Sets.newHashSet();
			for (Clause aClause: theClauses) {
				Term aHead = aClause.getHead();

				theCancellationPoint.check();

				// Query heads contribute no IDB name, so their predicate is never wrapped.
				if (aHead.mType == TermType.QUERY_HEAD) {
					// we don't change anything
					continue;
				}
				// Added before the auxiliary check, so auxiliary predicates are still wrapped as
				// views in the second pass even though no view-defining clause is emitted for
				// them.
				IDBs.add( aHead.getName() );

				if (aHead.mType == TermType.AUXILIARY_CLASS_ASSERTION) {
					// we don't introduce view for auxiliary head atoms.
					continue;
				}

				Term aHeadWithVariables = null;
				// Replaces the head's arguments with variables 0 and 1 to get a pattern covering
				// every tuple of the predicate.
				if (aHead.getArity() == 1) {
					aHeadWithVariables = TermFactory.atom(aHead.getName(), aHead.getType(), TermFactory.variable(0));
				} else if (aHead.getArity() == 2) {
					aHeadWithVariables = TermFactory.atom(aHead.getName(), aHead.getType(), TermFactory.variable(0), TermFactory.variable(1));
				} // heads of any other arity get no view clause

				if (aHeadWithVariables != null) {
					Term aView = getViewAtom(aHeadWithVariables);

					aResult.add(ClauseBuilder.newClause().original(aHead).head(aView).body(aHeadWithVariables).buildClause());
				}
			}

			// A separate loop because the IDB set must be complete before any clause is rewritten;
			// query clauses also pass through so their bodies get view atoms.
			for (Clause aClause: theClauses) {
				Clause aNewClause = introduceViews(aClause, IDBs);
				aResult.add(aNewClause);
			}

			return aResult;
		}

		private ViewAtom getViewAtom(final Term theTerm) {
			return TermFactory.view(theTerm);
		}

		private Clause introduceViews(final Clause theClause, final Set<String> theIDBs) {

			Term aHead = theClause.getHead();

			Term aNewHead = aHead;
			// Matching is by predicate name only, so every atom of an IDB predicate is wrapped
			// whatever its arguments.
			if (theIDBs.contains(aHead.getName())) {
				aNewHead = getViewAtom(aHead);
			}

			List<Term> aNewBodyAtoms = Lists.newArrayList();

			for (Term aBodyAtom: theClause.getBody()) {
				if (theIDBs.contains(aBodyAtom.getName())) {
					Term aNewBodyAtom = getViewAtom(aBodyAtom);
					aNewBodyAtoms.add(aNewBodyAtom);
				} else {
					aNewBodyAtoms.add(aBodyAtom);
				}
			}

			return ClauseBuilder.newClause().original(theClause).head(aNewHead).body(aNewBodyAtoms).buildClause();
		}
	}

}

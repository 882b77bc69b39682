package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.common.base.Options;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Implementation of the rewriting pipeline of the OBQA query rewriting algorithm. The rewriting pipeline consists in
 * the following steps, applied to the input clauses together with the clauses of the knowledge base.
 * </p>
 * <ol>
 * <li>Initialization. If enabled through options, we keep only those clauses that are relevant to the query by
 * reachability in the dependency graph, prune clauses with empty EDB atoms and prune redundant atoms.</li>
 * <li>Saturation. We apply resolution until saturation.</li>
 * <li>Unfolding. We apply greedy unfolding.</li>
 * <li>Condensation. We remove redundant clauses.</li>
 * <li>Views. We introduce views for the IDB predicates.</li>
 * </ol>
 *
 */
final class ClauseRewriterPipeline implements ClauseRewriter {

	/**
	 * The clauses in the knowledge base. They are ordered by head and size.
	 */
	private final LinkedHashSet<Clause> mKBClauses;

	/**
	 * The data oracle.
	 */
	private final DataOracle mOracle;
	
	/**
	 * The knowledge base used in the rewriting.
	 */
	private final KnowledgeBase mKB;
	
	/**
	 * The initialization rewriter used to preprocess the input.
	 */
	private final InitializationClauseRewriter mInit;
	
	/**
	 * The saturation rewriter used to apply resolution until a fixpoint is reached.
	 */
	private final SaturationClauseRewriter mSat;
	
	/**
	 * The unfolding rewriter used.
	 */
	private final UnfoldingClauseRewriter mUnfold;
	
	/**
	 * The condensation rewriter used to remove redundancy.
	 */
	private final CondensationClauseRewriter mCondensate;
	
	/**
	 * The view rewriter used to introduce views in the end.
	 */
	private final ViewClauseRewriter mView;
	
	/**
	 * The knowledge base clauses are ordered once here and reused unchanged by every rewrite.
	 */
	ClauseRewriterPipeline(final ClausificationResult theClausificationResult, final DataOracle theDataOracle) {
		mKBClauses = BlackoutUtilities.orderClauses(theClausificationResult.getClauses());
		mOracle = theDataOracle;
		mKB = theClausificationResult.getKnowledgeBase();
		
		mInit = new InitializationClauseRewriter(mOracle, mKB);
		mSat = new SaturationClauseRewriter(mOracle, mKB);
		mUnfold = new UnfoldingClauseRewriter(mOracle, mKB);
		mCondensate = new CondensationClauseRewriter();
		mView = new ViewClauseRewriter();
	}
	
	@Override
	public LinkedHashSet<Clause> rewrite(final Set<Clause> theClauses, final Options theOptions) throws IllegalRewritingException {
		// Input clauses come first in iteration order. A knowledge base clause equal to an input
		// clause is not added twice.
		LinkedHashSet<Clause> result = Sets.newLinkedHashSet(theClauses);
		
		// add the KB clauses to the input.
		result.addAll(mKBClauses);
		
		// do the initialization step.
		result = mInit.rewrite(result, theOptions);
		
		// apply saturation step.
		result = mSat.rewrite(result, theOptions);
		
		// apply unfolding step.
		result = mUnfold.rewrite(result, theOptions);
		
		// apply condensation step.
		result = mCondensate.rewrite(result, theOptions);
		
		// introduce views.
		result = mView.rewrite(result, theOptions);
		
		// sort result.
		return (theOptions.get(RewriterOptions.SORT_RESULT) ? BlackoutUtilities.orderClauses(result) : result);
	}

	/**
	 * Implementation for the initialization clause rewriter. It preprocesses the input.
	 */
	private class InitializationClauseRewriter implements ClauseRewriter {
		
		/**
		 * The data oracle used to prune clauses with empty EDB atoms.
		 */
		private final DataOracle mOracle;
		
		/**
		 * The knowledge base used to prune redundant atoms.
		 */
		private final KnowledgeBase mKB;
		
		/**
		 * Create a new instance of the initialization clause rewriter.
		 * 
		 * @param theDataOracle the data oracle for the rewriter
		 * @param theKB the KB for the rewriting
		 */
		InitializationClauseRewriter(final DataOracle theDataOracle, final KnowledgeBase theKB) {
			mOracle = theDataOracle;
			mKB = theKB;
		}
		
		@Override
		public LinkedHashSet<Clause> rewrite(final Set<Clause> theClauses, final Options theOptions) throws IllegalRewritingException {
			LinkedHashSet<Clause> result = Sets.newLinkedHashSet(theClauses);

			// Keep only those clauses that are relevant to the query by reachability in the dependency graph.
			if (theOptions.get(RewriterOptions.DEPENDENCY_GRAPH_OPTIMIZATION)) {
				// Reachability starts from the query predicate, so the query clause's head must
				// use that predicate or it will be pruned too.
				result = Optimizer.pruneWithDependencyGraph(TermFactory.queryPredicateID(), result);
			}

			// Prune clauses with empty EDB body atoms.
			if (theOptions.get(RewriterOptions.EMPTY_EDBS_OPTIMIZATION)) {
				// This step runs after dependency pruning and before redundant-atom pruning, so it
				// only sees reachable clauses.
				result = Optimizer.pruneEmptyEDBs(result, mOracle);
			}
			
			// Prune redundant atoms w.r.t. the KB.
			if (theOptions.get(RewriterOptions.REDUNDANT_ATOMS_OPTIMIZATION)) {
				result = Optimizer.pruneRedundantAtoms(result, mKB);
			}
			
			return result;
		}
	}

	/**
	 * Implementation for the saturation clause rewriter. it applies resolution until saturation starting
	 * from the result of the initialization step.
	 */
	private class SaturationClauseRewriter implements ClauseRewriter {
		
		/**
		 * The data oracle used in the saturation.
		 */
		private final DataOracle mOracle;
		
		/**
		 * The knowledge base used in the saturation.
		 */
		private final KnowledgeBase mKB;
		
		/**
		 * Create a new instance of the saturation clause rewriter.
		 * 
		 * @param theDataOracle the data oracle for the rewriter
		 * @param theKB the KB for the rewriting
		 */
		SaturationClauseRewriter(final DataOracle theDataOracle, final KnowledgeBase theKB) {
			mOracle = theDataOracle;
			mKB = theKB;
		}
		
		@Override
		public LinkedHashSet<Clause> rewrite(final Set<Clause> theClauses, final Options theOptions) throws IllegalRewritingException {
			// Resolution runs under the saturation timeout from the same options that drive the
			// other steps.
			return Saturator.saturate(theClauses, new SelectionFunctionSaturate(), mOracle, mKB, theOptions.get(RewriterOptions.SATURATION_TIMEOUT), theOptions);			
		}
	}
	
	/**
	 * Implementation for the unfolding clause rewriter. it applies greedy unfolding.
	 */
	private class UnfoldingClauseRewriter implements ClauseRewriter {
		
		/**
		 * The data oracle used in the unfolding.
		 */
		private final DataOracle mOracle;
		
		/**
		 * The knowledge base used in the unfolding.
		 */
		private final KnowledgeBase mKB;
		
		/**
		 * Create a new instance of the unfolding clause rewriter.
		 * 
		 * @param theDataOracle the data oracle for the rewriter
		 * @param theKB the KB for the rewriting
		 */
		UnfoldingClauseRewriter(final DataOracle theDataOracle, final KnowledgeBase theKB) {
			mOracle = theDataOracle;
			mKB = theKB;
		}
		
		@Override
		public LinkedHashSet<Clause> rewrite(final Set<Clause> theClauses, final Options theOptions) throws IllegalRewritingException {
			return Saturator.unfoldGreedily(theClauses, mOracle, mKB, theOptions);			
		}
	}
	
	/**
	 * Implementation for the condensation clause rewriter. it applies condensation to remove redundant
	 * clauses.
	 */
	private class CondensationClauseRewriter implements ClauseRewriter {
			
		@Override
		public LinkedHashSet<Clause> rewrite(final Set<Clause> theClauses, final Options theOptions) throws IllegalRewritingException {
			// Condensation has its own timeout option, separate from the saturation timeout.
			return Optimizer.condensate(theClauses, theOptions.get(RewriterOptions.CONDENSATION_TIMEOUT));
		}
	}
	
	/**
	 * Implementation of the view rewriter that introduces views.
	 */
	private class ViewClauseRewriter implements ClauseRewriter {
		
		/**
		 * The clauses received as the input of the rewriter.
		 */
		private final LinkedHashSet<Clause> mClauses = Sets.newLinkedHashSet();
		
		/**
		 * Map of terms to unfoldable flags; cleared on each rewrite.
		 */
		private final Map<Term, Boolean> mUnfoldableMap = Maps.newHashMap();
		
		/**
		 * Create an instance of the view clause rewriter.
		 */
		ViewClauseRewriter() {			
		}
		
		@Override
		public LinkedHashSet<Clause> rewrite(final Set<Clause> theClauses, final Options theOptions) throws IllegalRewritingException {
			// The input and the map are held in fields and reset on every call, so calls on one
			// instance must not overlap.
			mClauses.clear();
			mUnfoldableMap.clear();
			mClauses.addAll(theClauses);
			
			return introduceViews();
		}
		
		/**
		 * Introduce views for the predicates in the IDBs in all the output clauses.
		 * 
		 * @return a new set of clauses in which IDB predicates in the original set of clauses were replaced with views (and we added new rules)
		 */
		private LinkedHashSet<Clause> introduceViews() {
			final LinkedHashSet<Clause> result = Sets.newLinkedHashSet();
			// IDB predicates are the head names of all clauses except the query head, collected
			// before any clause is rewritten.
			final Set<String> IDBs = Sets.newHashSet();
			
			// collect the IDB predicates.
			for (Clause clause : mClauses) {
				final Term head = clause.getHead();
				
				// The query head never counts as an IDB, so the query clause keeps its own head
				// predicate.
				if (head.mType != TermType.QUERY_HEAD) {
					IDBs.add(head.getName());

					// Auxiliary class assertion heads still count as IDBs and are renamed to
					// views, but they get no defining rule.
					if (head.mType != TermType.AUXILIARY_CLASS_ASSERTION) {
						final Term headWithVariables;
						
						// Example: head A(a) gives the rule view(A(v0)) <- A(v0), and R(a,b) gives
						// view(R(v0,v1)) <- R(v0,v1). Heads of any other arity get no rule.
						if (head.getArity() == 1) {
							headWithVariables = TermFactory.atom(head.getName(), head.getType(), Lists.newArrayList((Term) TermFactory.variable(0)));
						} else if (head.getArity() == 2) {
							headWithVariables = TermFactory.atom(head.getName(), head.getType(), Lists.newArrayList((Term) TermFactory.variable(0), TermFactory.variable(1)));
						} else {
							headWithVariables = null;
						}
						
						if (headWithVariables != null) {
							final Term view = getViewAtom(headWithVariables);
						
							// define the view by the predicate over fresh variables.
							result.add(ClauseBuilder.newClause().original(head).head(view).body(headWithVariables).buildClause());
						}
					}
				}
			}
			
			// replace the IDB atoms in every clause with view atoms.
			for (Clause clause : mClauses) {
				// A second pass is needed because an atom may use a predicate whose defining
				// clause appears later; the IDB set must be complete first.
				result.add(introduceViews(clause, IDBs));
			}
			
			return result;
		}
		
		private ViewAtom getViewAtom(final Term theTerm) {
			return TermFactory.view(theTerm);
		}
		
		/**
		 * Replace each IDB atom of the clause with its view atom.
		 * 
		 * @param theClause clause where IDB predicates will be replaced with view atoms
		 * @param theIDBs the set of IDB predicates for which we will create view atoms
		 * @return a new clause in which all IDB atoms were replaced with view atoms
		 */
		private Clause introduceViews(final Clause theClause, final Set<String> theIDBs) {
			// copy the head and replace it with a view atom if its predicate is also an IDB predicate.
			final Term head = theClause.getHead();
			Term newHead = head;
			
			// The head is renamed too, so each clause now defines the view atom rather than the
			// original predicate.
			if (theIDBs.contains(head.getName())) {
				newHead = getViewAtom(head);
			}
			
			// copy the body and replace each IDB predicate with a view atom.
			final List<Term> newBodyAtoms = Lists.newArrayList();
			for (Term bodyAtom : theClause.getBody()) {
				if (theIDBs.contains(bodyAtom.getName())) {
					final Term newBodyAtom = getViewAtom(bodyAtom);
					newBodyAtoms.add(newBodyAtom);
				} else {
					newBodyAtoms.add(bodyAtom);
				}
			}
			
			// The rewritten clause records the clause it came from as its original.
			return ClauseBuilder.newClause().original(theClause).head(newHead).body(newBodyAtoms).buildClause();
		}
	}
}

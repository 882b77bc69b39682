package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.RewritingResult;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

/**
 * <p>
 * This class basically transform a min-first planning via iterator interface in Blackout to
 * a Drasator-like PlanNode tree representation.
 * </p>
 * <p>
 * The transformation is straight-forward since each operator in the iterator plan is magically
 * corresponds to a operator tree in I/O oriented tree representation Drasator uses.
 * </p>
 * <p>
 * There is no optimization given such a fact, e.g. join reordering, FRP decision. They're supposed
 * because Blackout already did them.
 * </p>
 *
 */
final class QueryToPlanNode {

	/**
	 * Variable cache for clause atom, we should make sure it is backed by the same variable int the final plan node
	 */
	private Map<Term, QueryTerm> mVariableCacheForTerms;

	/**
	 * The distinguished variable term map for the clause, just used in computing the to be
	 * returned variables by the plan node.
	 */
	private Map<Term, QueryTerm> mDistinguishedTermMap;

	/**
	 * Distinguished variables for per-rewritten queries
	 */
	final List<QueryTerm> mDistinguishedVariables;

	/**
	 * The toplevel graph context that current node lives on, it should be same
	 * to the graph context of the original query
	 */
	final ScopedDataset mActiveGraph;

	/**
	 * For those P/C[atom] not to unfold, we have to back with its contextual var/value.
	 */
	final QueryTerm mContextVar;

	/**
	 * Atoms not to unfold
	 */
	final Set<String> mNotToUnfold;

	final RewritingToPlanNodeContext mState;

	final RewritingResult mRewritingResult;

	QueryToPlanNode(final RewritingToPlanNodeContext theState, final List<QueryTerm> theDistinguishedVariables,
						   final ScopedDataset theActiveGraph, final QueryTerm theContextVar,
						   final RewritingResult theRewritingResult) {
		this(theState, theDistinguishedVariables, theActiveGraph, theContextVar, theRewritingResult, Sets.newHashSet());
	}

	QueryToPlanNode(final RewritingToPlanNodeContext theState, final List<QueryTerm> theDistinguishedVariables,
						   final ScopedDataset theActiveGraph, final QueryTerm theContextVar,
						   final RewritingResult theRewritingResult, final Set<String> notToUnfold) {
		mState = theState;

		mNotToUnfold = notToUnfold;
		mVariableCacheForTerms = Maps.newHashMap();
		mDistinguishedVariables = theDistinguishedVariables;
		mActiveGraph = theActiveGraph;
		mRewritingResult = theRewritingResult;
		mContextVar = theContextVar;
	}

	/**
	 * A convenient method.
	 *
	 * @return the active graph of this transformation
	 */
	public ScopedDataset getScopedActiveGraph() {
		return mActiveGraph;
	}

	/**
	 * Transforms with unsafe head arguments and constants bound, which is the usual case.
	 */
	PlanNode transform(final Clause theClause) throws DrasatorException {
		return transform(theClause, true);
	}

	/**
	 * Transform a clause to a PlanNode
	 *
	 * @param theQuery the clause to transform
	 * @param dealWithUnsafe whether unsafe head arguments and constants should be bound
	 * @return the plan node for the clause
	 * @throws DrasatorException
	 */
	@SuppressWarnings("unchecked")
    PlanNode transform(final Clause theQuery, boolean dealWithUnsafe) throws DrasatorException {
		// The cache is per clause. A Term seen in an earlier clause must get a fresh plan variable
		// here, or unrelated clauses would share variables.
		mVariableCacheForTerms.clear();
		Set<Term> usedBodyTerms = Sets.newHashSet();
		Set<PlanNode> swrlBuiltInPlanNodes = Sets.newHashSet();
		// This must be computed before any atom is transformed, because variable() reads it to map
		// head variables to the query's distinguished variables.
		mDistinguishedTermMap = RewritingToPlanNodeUtils.computeDistinguishedTermMap(theQuery.getHead(), mDistinguishedVariables);

		AtomToPlanNode anAtomToPlanNode = new AtomToPlanNode(this, theQuery);

		// With no body and no head there is nothing to join or bind, so the result is the single
		// empty solution, not an empty result. A non-empty head with an empty body goes on, and
		// its arguments are bound as unsafe ones.
		if (theQuery.getBody().size() == 0 && theQuery.getHead().getArguments().size() == 0) {
			// This is the case that all the input atoms is filtered out, due to they have an empty unfolding node sets
			return PlanNodes.singleton();
		}

		ScopeNode.ScopeNodeBuilder aBuilder = PlanNodes.scope();
		for(Term bodyAtom : theQuery.getBody()) {
			PlanNode aPlanNode = anAtomToPlanNode.transform(bodyAtom);
			// One empty atom makes the whole conjunction empty, so the remaining atoms are not
			// transformed.
			if (aPlanNode.getType() == PlanNodeType.Empty) {
				return aPlanNode;
			}
			// Built-in atoms are not joined here. They become bind nodes or filter conditions in
			// finalizeNode, and so does the test that two literals differ.
			if (bodyAtom.getType() != TermType.SWRL_BUILTIN && bodyAtom.getType() != TermType.INEQUALITY_LITERALS_PROPERTY_ASSERTION) {
				aBuilder.join(aPlanNode);
			} else {
				swrlBuiltInPlanNodes.add(aPlanNode);
			}
			// Built-in arguments count as used too, so a head variable that occurs only in a
			// built-in is not treated as unsafe.
			usedBodyTerms.addAll(Sets.newHashSet(bodyAtom.getArguments()));
		}

		return finalizeNode(theQuery, aBuilder, usedBodyTerms, swrlBuiltInPlanNodes, dealWithUnsafe);
	}

	private PlanNode finalizeNode(Clause theQuery, ScopeNode.ScopeNodeBuilder theBuilder,
								  Set<Term> theUsedBodyTerms, Set<PlanNode> theSWRLBuiltInPlanNodes, boolean dealWithUnsafe) throws DrasatorException {
		// For cases when multiple head variables are mapped to the same variable name
		// or bindings are required by built-in atoms, we need to introduce a Bind node to rename the variables.
		Set<BindPlanNode> bindPlanNodes = Sets.newHashSet();
		Expression filterConditions = null;
		BindPlanNode aBindPlanNodeForRepeatedHeadVariables = RewritingToPlanNodeUtils
				.getBindNodesForHead(theQuery.getHead(), mDistinguishedVariables);
		if (aBindPlanNodeForRepeatedHeadVariables != null) {
			bindPlanNodes.add(aBindPlanNodeForRepeatedHeadVariables);
		}

		for (PlanNode aPlanNode : theSWRLBuiltInPlanNodes) {
			// Only Bind and Scope results of built-ins contribute. A Scope result must carry a
			// filter, or get() throws.
			if (aPlanNode.getType() == PlanNodeType.Bind) {
				bindPlanNodes.add((BindPlanNode) aPlanNode);
			} else if (aPlanNode.getType() == PlanNodeType.Scope) {
				FilterPlanNode swrlFilter = ((ScopeNode) aPlanNode).toBuilder().getFilter().get();
				bindPlanNodes.addAll(RewritingToPlanNodeUtils.extractBindNodes(swrlFilter));
				// Conditions of several built-ins are joined with AND, so every one must hold.
				filterConditions = filterConditions == null
						? swrlFilter.getConstraint() : Expressions.and(filterConditions, swrlFilter.toBuilder().getConstraint());
			}
		}

		// process the unsafe head variables and constants
        if (dealWithUnsafe) {
            // This runs before processBindNodes, which is handed the same builder and so sees
            // these joins.
            processUnsafeHeadArgsAndConstants(theBuilder, theUsedBodyTerms, theQuery.getHead());
        }

		// process the bind nodes
		processBindNodes(theBuilder, bindPlanNodes);

		// The filter wraps the whole scope, so its conditions can read bindings from every joined
		// atom and bind node.
		return filterConditions == null ? ScopeCollapse.collapse(theBuilder.build())
				: ScopeCollapse.collapse(PlanNodes.filter().arg(theBuilder.build()).constraint(filterConditions).build());
	}

	// deal with unsafe head arguments
	private void processUnsafeHeadArgsAndConstants(ScopeNode.ScopeNodeBuilder theBuilder, Set<Term> theUsedBodyTerms, Term theHead) throws DrasatorException {
		// If a head variable occurs also in the body, then the bindings to
		// the body and head variables MUST be the same.
		// Otherwise, bindings fro head variables might be missing!
		// For example, (h(?a, ?b, ?c) :- f(?a), a(?d)) where ?c does not occur in any body atom, its binding cannot be set.
		// This could happen for a function-free query.
		int aIndex = 0;
		// aIndex is the head argument position and indexes mDistinguishedVariables. It must
		// advance for every argument, including skipped ones.
		for (Term arg : theHead.getArguments()) {
			// Individuals are always bound, even if they occur in the body. Variables are bound
			// only when no body atom binds them.
			if (arg.getType().equals(TermType.INDIVIDUAL) || !theUsedBodyTerms.contains(arg)) {
				QueryTerm aSubj = variable(aIndex, arg);
				if (arg.getType() == TermType.VARIABLE) {
					// Join with a top node to make sure all the unsafe head variables have binding.
					theBuilder.join(HybridReasoningPlanNode.top(aSubj, mContextVar, mActiveGraph));
				} else {
					// Use the bind node to get the individual values join in
					int varName = mDistinguishedVariables.get(aIndex).getName();
					BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind();
					aBindBuilder.bindTo(varName, Expressions.constant(aSubj.getValue().value()));
					aBindBuilder.arg(PlanNodes.singleton());
					theBuilder.join(aBindBuilder.build());
				}
			}
			aIndex++;
		}
	}

	private void processBindNodes(ScopeNode.ScopeNodeBuilder theBuilder, Set<BindPlanNode> theBindPlanNodes) throws DrasatorException {
		if (!theBindPlanNodes.isEmpty()) {
			// Bind nodes are grouped into paths, and each path is joined as one node.
			Set<List<BindPlanNode>> paths = PathFinder.paths(PathFinder.graph(theBindPlanNodes));
			for (List<BindPlanNode> path : paths) {
				theBuilder.join(RewritingToPlanNodeUtils.getNodeFromPath(path, theBuilder));
			}
		}

	}



	// ----------------------------- Utility functions --------------------------------

	/**
	 * Create a new variable from {@link #mState}
	 *
	 * @return the new variable
	 */
	QueryTerm newVariable() {
		return mState.getPlanVarInfoBuilder().getNewVariable();
	}

	QueryTerm type() {
		return Expressions.constant(RDF.TYPE, mState.getDictionary().getID(RDF.TYPE));
	}

	/**
	 * Get the search variable for a Blackout Term
	 *
	 * @param theTerm
	 * @return the variable or constant for the term
	 */
	QueryTerm variable(final Term theTerm) throws DrasatorException {
		// -1 marks a call with no head position.
		return variable(-1, theTerm);
	}

	/**
	 * Get the search variable for a Blackout Term
	 *
	 * @param theIndex
	 * @param theTerm
	 * @return the variable or constant for the term
	 */
	QueryTerm variable(final int theIndex, final Term theTerm) throws DrasatorException {
		// Within one clause the same Term always yields the same QueryTerm, so repeated
		// occurrences join on one variable.
		QueryTerm var = mVariableCacheForTerms.get(theTerm);
		if (var != null) return var;

		if (theTerm.getType() == TermType.VARIABLE) {
			// handle variables

			int aName = -1;

			// Distinguished variables reuse the query's own variable and are not cached. A name of
			// -1 there is an inconsistent state.
			QueryTerm aOriginalVariable = mDistinguishedTermMap.get(theTerm);
			if (aOriginalVariable != null) {
				aName = aOriginalVariable.getName();
				if (aName == -1) throw new IllegalStateException();
				return aOriginalVariable;
			}

			// A body-only variable gets one fresh plan variable per clause.
			aName = mState.getPlanVarInfoBuilder().getNewVariable().getName();
			QueryTerm newVar = Expressions.variable(aName);
			mVariableCacheForTerms.put(theTerm, newVar);
			return newVar;

		} else if (theTerm.getType() == TermType.INDIVIDUAL || theTerm.getType() == TermType.ANONYMOUS_INDIVIDUAL
				|| theTerm.getType() == TermType.PROPERTY_ASSERTION || theTerm.getType() == TermType.CLASS_ASSERTION
				|| theTerm.getType() == TermType.META_PROPERTY || theTerm.getType() == TermType.CLASS_CONSTANT
				|| theTerm.getType() == TermType.PROPERTY_CONSTANT || theTerm.getType() == TermType.DATATYPE_CONSTANT
				|| theTerm.getType() == TermType.VIEW
						)  {
			// handle new Terms
			String aClsURI = theTerm.getName();
			// Anonymous individuals become blank nodes named by the term name. Every other listed
			// kind becomes a URI.
			Value aValue = theTerm.getType() == TermType.ANONYMOUS_INDIVIDUAL ?
					Values.bnode(aClsURI) : Values.iri(aClsURI);
			// These constants are added to the dictionary so each has an ID, while literals below
			// are only looked up.
			long aIdx = mState.getDictionary().add(aValue);
			QueryTerm newVar = Expressions.constant(aValue, aIdx);
			mVariableCacheForTerms.put(theTerm, newVar);
			return newVar;
		} else if (theTerm.getType() == TermType.LITERAL) {
			Literal aLiteral = BlackoutEvalUtils.createLiteral((com.clarkparsia.blackout.Literal) theTerm);
			long aIdx = mState.getDictionary().getID(aLiteral);
			QueryTerm newVar = Expressions.constant(aLiteral, aIdx);
			mVariableCacheForTerms.put(theTerm, newVar);
			return newVar;
		} else {
			// Any other term type, including built-ins, cannot become a plan term.
			throw new DrasatorException("Unknown or unsupported Term type");
		}
	}
}

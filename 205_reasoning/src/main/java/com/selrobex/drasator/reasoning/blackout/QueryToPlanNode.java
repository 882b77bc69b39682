package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.RewritingResult;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;

/**
 * Turns one rewritten clause into a plan node. The term-to-variable cache is cleared on every
 * transform, so one instance can be reused across the clauses of a rewriting.
 */
final class QueryToPlanNode {

	final RewritingToPlanNodeContext mState;
	final Set<String> mNotToUnfold;
	final RewritingResult mRewritingResult;
	final List<Variable> mDistinguishedVariables;
	final Pair<Variable, List<Long>> mContexts;
	private Map<Term, Variable> mDistinguishedTermMap;
	private Map<Term, Variable> mVariableCacheForTerms;

	QueryToPlanNode(final RewritingToPlanNodeContext theState,
					final List<Variable> theDistinguishedVariables,
					final Pair<Variable, List<Long>> theContexts,
					final RewritingResult theRewritingResult) {
		this(theState, theDistinguishedVariables, theContexts, theRewritingResult, Sets.newHashSet());
	}
	
	QueryToPlanNode(final RewritingToPlanNodeContext theState,
					final List<Variable> theDistinguishedVariables,
					final Pair<Variable, List<Long>> theContexts,
					final RewritingResult theRewritingResult,
					final Set<String> theNotToUnfold) {

		mState = theState;
		mNotToUnfold = theNotToUnfold;
		mVariableCacheForTerms = Maps.newHashMap();
		mDistinguishedVariables = theDistinguishedVariables;
		mContexts = theContexts;
		mRewritingResult = theRewritingResult;
	}

	PlanNode transform(final Clause theClause) throws DrasatorException {
		return transform(theClause, true);
	}
	
	PlanNode transform(final Clause theQuery, final boolean dealWithUnsafe) throws DrasatorException {
		// Variables cached for the previous clause must not leak into this one. The distinguished
		// term map is also rebuilt below.
		mVariableCacheForTerms.clear();
		Set<Term> usedBodyTerms = Sets.newHashSet();
		final Set<PlanNode> swrlBuiltInPlanNodes = Sets.newHashSet();
		
		// This must be set before any atom is transformed, because variable() reads it for head
		// terms.
		mDistinguishedTermMap = RewritingToPlanNodeUtils.computeDistinguishedTermMap(theQuery.getHead(), mDistinguishedVariables);
		final AtomToPlanNode anAtomToPlanNode = new AtomToPlanNode(this, theQuery);

		//In the case both the body and the head arguments are empty, just return the singleton plan
		if (theQuery.getBody().size() == 0 && theQuery.getHead().getArguments().size() == 0) {
			return PlanNodes.singleton();
		}
		
		final ScopeNode.ScopeNodeBuilder aBuilder = PlanNodes.scope();

		//Process the body of the clause
		for (final Term bodyAtom : theQuery.getBody()) {

			PlanNode aPlanNode = anAtomToPlanNode.transform(bodyAtom);
			// SWRL built-ins are not joined here. They are collected and later turned into binds
			// plus one filter over the whole scope.
			if (bodyAtom.getType() != TermType.SWRL_BUILTIN) {
				aBuilder.join(aPlanNode);
			} else {
				swrlBuiltInPlanNodes.add(aPlanNode);
			}

			// Arguments of every body atom, built-ins included, are recorded. Head arguments
			// missing from this set are treated as unsafe.
			usedBodyTerms.addAll(Sets.newHashSet(bodyAtom.getArguments()));
		}
		
		//Now process the head
		return finalizeNode(theQuery, aBuilder, usedBodyTerms, swrlBuiltInPlanNodes, dealWithUnsafe);
	}
	
	/**
	 * Finish the node by building the Filter plan node (if necessary) and all (if necessary) of the binds
	 */
	private PlanNode finalizeNode(final Clause theQuery, 
								  final ScopeNode.ScopeNodeBuilder theBuilder,
								  final Set<Term> theUsedBodyTerms,
								  final Set<PlanNode> theSWRLBuiltInPlanNodes,
								  final boolean dealWithUnsafe) 
			throws DrasatorException {

		final Set<BindPlanNode> bindPlanNodes = Sets.newHashSet();
		ValueProvider filterConditions = null;
		
		BindPlanNode aBindPlanNodeForRepeatedHeadVariables =
			RewritingToPlanNodeUtils.getBindNodesForHead(theQuery.getHead(), mDistinguishedVariables);
		if (aBindPlanNodeForRepeatedHeadVariables != null) {
			bindPlanNodes.add(aBindPlanNodeForRepeatedHeadVariables);
		}
		
		for (PlanNode aPlanNode : theSWRLBuiltInPlanNodes) {
			if (aPlanNode.getType() == PlanNodeType.Bind) {
				bindPlanNodes.add((BindPlanNode) aPlanNode);
			} else if (aPlanNode.getType() == PlanNodeType.Scope) {
				// A built-in returned as a Scope is assumed to carry a filter; get() fails on an
				// empty one.
				final FilterPlanNode swrlFilter = (FilterPlanNode) ((ScopeNode)aPlanNode).toBuilder().getFilter().get();
				bindPlanNodes.addAll(RewritingToPlanNodeUtils.extractBindNodes(swrlFilter));
				// Conditions from several built-ins are combined with AND into a single filter.
				filterConditions = filterConditions == null ? swrlFilter.getCondition() : ValueProviders.and(filterConditions, swrlFilter.toBuilder().getCondition());
			}
		}
			
		// this is the case in this dummy query ask{?a ?b ?c}
		//TODO: can we move this out of here?
		if (dealWithUnsafe) {
			processUnsafeHeadArgsAndConstants(theBuilder, theUsedBodyTerms, theQuery.getHead());
		}
		
		// Binds are joined into the scope before the filter wraps it, so the filter condition can
		// read the bound variables.
		processBindNodes(theBuilder, bindPlanNodes); // we should add the bind nodes before we start with the filters
		
		// just return the scope if (if no SWRL which manifests in the FILTERPLANNODE)
		return filterConditions == null ? ScopeCollapse.collapse(theBuilder.build()) : ScopeCollapse.collapse(PlanNodes.filter().arg(theBuilder.build()).condition(filterConditions).build());
	}
	
	private void processUnsafeHeadArgsAndConstants(final ScopeNode.ScopeNodeBuilder theBuilder, final Set<Term> theUsedBodyTerms, final Term theHead) 
			throws DrasatorException {

		int aIndex = 0;
		for (Term arg : theHead.getArguments()) {
			// Individuals in the head are always handled. Variables are handled only when no body
			// atom binds them.
			if (arg.getType().equals(TermType.INDIVIDUAL) || !theUsedBodyTerms.contains(arg)) {
				
				//TODO: constants don't have a variable and they shouldn't.
				final Variable aSubj = variable(aIndex, arg);
				
				// An unbound head variable is joined with a top node over the context list, so it
				// still ranges over values.
				if (arg.getType() == TermType.VARIABLE) {
					// TODO: I suspect we want to join on this var to ensure binding, not sure though
					theBuilder.join(HybridReasoningPlanNode.top(Sets.newLinkedHashSet(Collections.singleton(aSubj)), (List<Long>) mContexts.second));
				} else {
					// A constant head argument is bound to the distinguished variable at the same
					// position. There must be at least as many distinguished variables as head
					// arguments.
					final int varName = mDistinguishedVariables.get(aIndex).getName();
					final BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind();
					aBindBuilder.bindTo(varName, ValueProviders.constant(aSubj.getValue()));
					aBindBuilder.arg(PlanNodes.singleton());

					theBuilder.join(aBindBuilder.build());
				}
			}
			aIndex++;
		}
	}
	
	/**
	 * Process the BindPlanNodes
	 * @param theBuilder the builder.
	 * @param theBindPlanNodes variable to bind.
	 */
	private void processBindNodes(final ScopeNode.ScopeNodeBuilder theBuilder, final Set<BindPlanNode> theBindPlanNodes) throws DrasatorException {
		if (!theBindPlanNodes.isEmpty()) {
			// create path dictionary for each distinguished var pair
			final Set<List<BindPlanNode>> paths = PathFinder.paths(PathFinder.graph(theBindPlanNodes));
			// for each path, create a scope and add the binds
			for (List<BindPlanNode> path: paths) {
				theBuilder.join(RewritingToPlanNodeUtils.getNodeFromPath(path, theBuilder));
			}
		}
	}
	
	Variable newVariable() {
		return mState.getPlanVarInfoBuilder().getNewVariable();
	}
	
	//TODO: get this from reserved SDC
	Variable type() {
		return Variable.of(RDF.TYPE, mState.getDictionary().getID(RDF.TYPE));
	}
	
	Variable variable(final Term theTerm) throws DrasatorException {
		return variable(-1, theTerm);
	}
	
	/**
	 * theIndex -1 means the term is not at a head position. Results are cached per term until the
	 * next transform.
	 */
	Variable variable(final int theIndex, final Term theTerm) throws DrasatorException {
		Variable var = null;
		// Returns the variable for a specific term, creating a new term if necessary
		var = mVariableCacheForTerms.get(theTerm);

		if (var != null) {
			return var;
		} else if (theTerm.getType() == TermType.VARIABLE) {
			// Now check the distinguished/not shared/regular
			int aName = -1;
			
			Variable aOriginalVariable = mDistinguishedTermMap.get(theTerm);
			if (aOriginalVariable != null) {
				aName = aOriginalVariable.getName();
				// A distinguished variable must carry a real name, never the -1 placeholder.
				if (aName == -1) {
					throw new IllegalStateException();
				}
				return aOriginalVariable;
			} else {
				// Normal variable not in the term map. 
				aName = mState.getPlanVarInfoBuilder().getNewVariable().getName();
				
				final Variable newVar = new Variable(aName);
				mVariableCacheForTerms.put(theTerm, newVar);
				return newVar;
			}
		} else if (theTerm.getType() == TermType.INDIVIDUAL
					|| theTerm.getType().equals(TermType.OBJECT_PROPERTY_ASSERTION)
					|| theTerm.getType().equals(TermType.DATA_PROPERTY_ASSERTION)
					|| theTerm.getType().equals(TermType.ANNOTATION_PROPERTY_ASSERTION)
					|| theTerm.getType().equals(TermType.CLASS_ASSERTION)
					|| theTerm.getType().equals(TermType.META_PROPERTY)
					|| theTerm.getType().equals(TermType.CLASS_CONSTANT)
					|| theTerm.getType().equals(TermType.PROPERTY_CONSTANT)
					|| theTerm.getType().equals(TermType.DATATYPE_CONSTANT)
					|| theTerm.getType().equals(TermType.VIEW)) { //TODO: is this good?
			final String aClsURI = theTerm.getName();
			final Value aValue = DrasatorValueFactory.instance().createURI(aClsURI);
			// add rather than getID, so a constant gets an ID even if the dictionary does not hold
			// it yet.
			final long aIdx = mState.getDictionary().add(aValue);
			// At index -1 the constant gets name -1. Otherwise it takes the name of its
			// distinguished variable, so the term must be in the distinguished term map.
			Variable newVar = new Variable(theIndex == -1 ? -1 : mDistinguishedTermMap.get(theTerm).getName(), aValue, aIdx);
			mVariableCacheForTerms.put(theTerm, newVar);
			return newVar;
		} else if (theTerm.getType() == TermType.LITERAL) { // the literal is ground (and in the dictionary)
			final Literal aLiteral = BlackoutReasoningUtils.createLiteral((com.clarkparsia.blackout.Literal)theTerm);
			// Only a lookup is done here; the literal is expected to be in the dictionary already.
			final long aIdx = mState.getDictionary().getID(aLiteral);
			Variable newVar = Variable.of(aLiteral, aIdx);
			mVariableCacheForTerms.put(theTerm, newVar);
			return newVar;
		}
		
		// unknown term type
		throw new DrasatorException("Unknown or unsupported Term type");
	}
}

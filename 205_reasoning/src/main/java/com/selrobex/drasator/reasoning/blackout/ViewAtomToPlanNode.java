/*
 * Translates a view atom from a rewriting into a plan node by one of three routes. Non-recursive
 * views are unfolded into a union of their defining clauses, cached per atom. Recursive binary
 * predicates become property-path plan nodes when the property-path reasoning mode is active.
 * Anything else falls back to the owning AtomToPlanNode's ordinary translation. Each unfolded
 * clause gets a fresh QueryToPlanNode whose do-not-unfold set also holds the view's name, so a
 * later visit to that view is translated directly. Property paths are built by recursing over the
 * path tree, with every level sharing the context variable, active graphs, variable builder and
 * dictionary.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.ClauseUtilities;
import com.clarkparsia.blackout.QueryBuilder;
import com.clarkparsia.blackout.Substitution;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.blackout.ViewAtom;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.AlternativePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.InversePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.OneOrMorePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.PredicatePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.PropertyPath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.SequencePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.UnaryPath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.ZeroOrMorePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.ZeroOrOnePath;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.URI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates the logic of translating a {@link com.clarkparsia.blackout.ViewAtom}
 * into a plan node
 */
final class ViewAtomToPlanNode {

	private static final Logger LOGGER = LoggerFactory.getLogger(ViewAtomToPlanNode.class);

	/**
	 * Accepts predicate names ending in the suffix VIEW; it is handed to the PropertyPathRewriter,
	 * which alone decides how the test is applied.
	 */
	private static final Predicate<String> EMPTY_PREDICATE= new Predicate<String>() {
		public boolean apply(final String thePred) {
			return thePred.endsWith("VIEW");
		}
	};

	private final AtomToPlanNode mAtomToPlanNode;
	/**
	 * Built once from the rewriting result; its keys are the predicate names that transformView
	 * treats as recursive rather than unfoldable.
	 */
	private final Multimap<String, Clause> mRecursiveBinaryPredicates;
	private final RewritingToPlanNodeContext mState;
	/**
	 * Keyed on the ViewAtom itself, so reuse depends on ViewAtom equality; only the unfolding
	 * branch fills it, and a null union stored here reads back as a miss and is recomputed.
	 */
	private final Map<ViewAtom, PlanNode> mViewsCache;
	private PropertyPathRewriter mPropertyPathRewriter;

	/**
	 * All shared state is borrowed from the owning QueryToPlanNode, so this object must be created
	 * after that owner's state, contexts and rewriting result are set.
	 */
	ViewAtomToPlanNode(final AtomToPlanNode theAtomToPlanNode){
		mAtomToPlanNode = theAtomToPlanNode;
		mState = mAtomToPlanNode.mQueryToPlanNode.mState;
		mRecursiveBinaryPredicates = RewritingToPlanNodeUtils.computeIDBBinaryPredicateMap(
				mAtomToPlanNode.mQueryToPlanNode.mRewritingResult
				);
		mPropertyPathRewriter = new PropertyPathRewriter(mRecursiveBinaryPredicates, EMPTY_PREDICATE);
		mViewsCache = Maps.newHashMap();

	}

	PlanNode transformView(final ViewAtom theBodyAtom) throws DrasatorException {

		PlanNode result;

		// Membership in the recursive map decides the route; a name found there is never unfolded
		// or cached, even when property-path mode is off.
		if (!mRecursiveBinaryPredicates.containsKey(theBodyAtom.getName())) {
			result = mViewsCache.get(theBodyAtom);
			if (result == null) {
				// Names in the do-not-unfold set are translated as their original atom and not
				// cached, which ends the loop getDisjunct would otherwise start by unfolding a
				// view inside its own body.
				if (!mAtomToPlanNode.mQueryToPlanNode.mNotToUnfold.contains(theBodyAtom.getName())) {
					result = getUnionFromViews(theBodyAtom, mAtomToPlanNode.mQuery);
					mViewsCache.put(theBodyAtom, result);
				}
				else {
					result = mAtomToPlanNode.transform(theBodyAtom.getOriginalAtom());
				}
			}
		}
		else if (RecursiveReasoningMode.CURRENT == RecursiveReasoningMode.PROPERTY_PATHS) {
			Variable aSubj = mAtomToPlanNode.mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
			// The predicate variable is derived from the whole atom, and its value is what the
			// rewriter expands into a path; arguments 0 and 1 become the path's start and end.
			Variable aPred = mAtomToPlanNode.mQueryToPlanNode.variable(theBodyAtom);
			Variable aObj = mAtomToPlanNode.mQueryToPlanNode.variable(theBodyAtom.getArgument(1));
			try {
				PropertyPath aPath = mPropertyPathRewriter.rewrite(aPred.getValue());
				// The contexts pair carries the context variable first and a collection of active
				// graph ids second, converted here to a long array for the scan and path nodes.
				result = rewritePropertyPath(aPath, aSubj, aObj,
				                             (Variable)mAtomToPlanNode.mQueryToPlanNode.mContexts.first,
				                             Longs.toArray((Collection) mAtomToPlanNode.mQueryToPlanNode.mContexts.second),
				                             mState.getPlanVarInfoBuilder(), mState.getDictionary());
			}
			catch (final IllegalArgumentException e) {
				// An IllegalArgumentException from rewriting or translating the path is not
				// propagated; it is logged and the original atom is translated as an ordinary
				// pattern instead.
				LOGGER.warn("Unsupported cycle or rule for property {} ",
				            theBodyAtom.getOriginalAtom().getName());
				LOGGER.debug("Property path translation failed: {} ", e.getMessage());

				result = mAtomToPlanNode.transform(theBodyAtom.getOriginalAtom());
			}
		}
		else {
			result = mAtomToPlanNode.transform(theBodyAtom.getOriginalAtom());
		}

		return result;
	}

	/**
	 * Unfold the view atom into a left recursive union of the matching view clauses,
	 * projected onto the variables of the atom.
	 */
	private PlanNode getUnionFromViews(final ViewAtom theBodyAtom, final Clause theQueryClause)
			throws DrasatorException {
		PlanNode unionNode = null;
		// The number of query variables is passed to renameVariables for each matching clause, so
		// all disjuncts are renamed with the same value.
		final Integer maxIndex = theQueryClause.getVariables().size();
		for (final Clause aClauseToUnfold : mAtomToPlanNode.mQueryToPlanNode.mRewritingResult
				.getAdditionalClauses()) {
			final Term clauseHead = aClauseToUnfold.getHead();
			// A clause matches only when name, term type and arity all agree with the atom;
			// clauses whose head does not unify are dropped later in getDisjunct.
			if (clauseHead.getName().equals(theBodyAtom.getName())
					&& clauseHead.getType() == theBodyAtom.getType()
					&& clauseHead.getArity() == theBodyAtom.getArity()) {
				final PlanNode disjunct = getDisjunct(theBodyAtom, aClauseToUnfold, theQueryClause,
						maxIndex);
				if (disjunct != null) {
					if (unionNode == null) {
						unionNode = PlanNodes.scope().join(disjunct).build();
					}
					else {
						// Disjuncts nest to the left, each wrapped in a scope: clauses A, B, C
						// give union(scope(union(scope(A), scope(B))), scope(C)).
						unionNode = PlanNodes.union(PlanNodes.scope().join(unionNode).build(),
								PlanNodes.scope().join(disjunct).build());
					}
				}
			}
		}
		// When no clause matches, or every disjunct is null, null is returned without projection.
		if (unionNode != null) {
			final List<Integer> varsToProject = Lists.newArrayList();
			for (final Term argToProject : theBodyAtom.getArguments()) {
				// Only variable arguments are projected, so constants in the atom are dropped; if
				// the atom has no variables the union is left unprojected.
				if (argToProject.getType() == TermType.VARIABLE) {
					final Variable varToProject = mAtomToPlanNode.mQueryToPlanNode.variable(argToProject);
					varsToProject.add(varToProject.getName());
				}
			}
			if (!varsToProject.isEmpty()) {
				unionNode = PlanNodes.projection(Projection.of(varsToProject), unionNode);
			}
		}

		return unionNode;
	}

	/**
	 * Get the part of the plan for a single view clause unified with the query atom
	 */
	private PlanNode getDisjunct(final Term theQueryAtom, final Clause theView,
			final Clause theQueryClause, final Integer theMax) throws DrasatorException {
		PlanNode result = null;
		// Renaming the view's variables first keeps them apart from the query clause's variables
		// before unification.
		final Clause theViewRenamed = ClauseUtilities.renameVariables(theView, theMax);

		final Map<com.clarkparsia.blackout.Variable, Term> toBeBoundMap = Maps.newHashMap();
		// take the view atom (that comes from the rewriting) and unify with atom
		final Substitution unifier = RewritingToPlanNodeUtils.getUnifier(theViewRenamed.getHead(),
				theQueryAtom, toBeBoundMap);
		// A null unifier means the view head cannot match this atom, and the method returns null
		// so the caller skips it.
		if (unifier != null) {
			// apply the unifier to the query head and the view body
			final Term newHead = theQueryClause.getHead().apply(unifier);
			final List<Term> newBody = Lists.newArrayList();
			for (final Term bodyAtom : theViewRenamed.getBody()) {
				newBody.add(bodyAtom.apply(unifier));
			}
			// build a new query clause from the unified head and the view body
			final Clause newClause = QueryBuilder.newQuery().headArgs(newHead.getArguments())
					.body(newBody).buildNoRename();

			// mark this atom to avoid any loops
			final Set<String> notToUnfold = Sets.newHashSet(mAtomToPlanNode.mQueryToPlanNode.mNotToUnfold);
			notToUnfold.add(theQueryAtom.getName());

			final QueryToPlanNode aQueryClauseToPlanNode = new QueryToPlanNode(
					mState,
					mAtomToPlanNode.mQueryToPlanNode.mDistinguishedVariables,
					mAtomToPlanNode.mQueryToPlanNode.mContexts, mAtomToPlanNode.mQueryToPlanNode.mRewritingResult,
					notToUnfold);
			result = aQueryClauseToPlanNode.transform(newClause, false);

			// getUnifier may record variables that must equal constant terms; each one is bound to
			// its constant's dictionary value on top of the sub-plan.
			if (!toBeBoundMap.isEmpty()) {
				final BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind();
				for (final com.clarkparsia.blackout.Variable var : toBeBoundMap.keySet()) {
					final Variable theVariable = mAtomToPlanNode.mQueryToPlanNode.variable(var);
					final Variable theConstant = mAtomToPlanNode.mQueryToPlanNode.variable(toBeBoundMap
							.get(var));
					aBindBuilder.bindTo(theVariable.getName(), ValueProviders.constant(theConstant.getValue()));
				}
				aBindBuilder.arg(result);
				result = aBindBuilder.build();
			}
		}
		return result;
	}

	private PlanNode rewritePropertyPath(final PropertyPath thePath,
			final Variable theStartVar,
			final Variable theEndVar,
			final Variable theContextVar,
			final long[] theContexts,
			final PlanVarInfo.Builder theInfo,
			final MappingDictionary theMappings) {
		if (thePath instanceof PredicatePath) {
			final URI aPredicate = ((PredicatePath) thePath).getPredicate();
			// The predicate URI is added to the dictionary to obtain its id, which is paired with
			// it as a constant variable in the scan pattern.
			final long aIdx = theMappings.add(aPredicate);
			return PlanNodes.scan().bgp(theStartVar, Variable.of(aPredicate, aIdx), theEndVar)
			                .context(theContextVar)
			                .activeGraph(theContexts)
			                .order(IndexOrder.PSO)
			                .build();
		}
		else if (thePath instanceof InversePath) {
			final PropertyPath aSubPath = ((InversePath) thePath).getPath();
			// An inverse path is the same sub-path with the start and end variables swapped.
			return rewritePropertyPath(aSubPath, theEndVar, theStartVar, theContextVar, theContexts, theInfo, theMappings);
		}
		else if ((thePath instanceof ZeroOrMorePath)
		         || (thePath instanceof OneOrMorePath)
		         || (thePath instanceof ZeroOrOnePath)) {
			final PropertyPath aSubPath = ((UnaryPath) thePath).getPath();
			PlanNode aSubPlan = rewritePropertyPath(aSubPath, theStartVar, theEndVar, theContextVar,
			                                       theContexts, theInfo, theMappings);

			// Zero-or-more and one-or-more wrap the sub-plan in a path node with minimum length
			// one; zero-or-one keeps the single-step sub-plan as it is.
			final boolean isMoreThanOne = !(thePath instanceof ZeroOrOnePath);

			if (isMoreThanOne) {
				aSubPlan = PlanNodes.propertyPath().pathStart(theStartVar)
				                    .pathEnd(theEndVar)
				                    .path(aSubPlan)
				                    .context(theContextVar)
				                    .activeGraph(theContexts)
				                    .minLength(1)
				                    .build();
			}

			// Zero-or-more and zero-or-one add a zero-length branch over an empty path, restricted
			// by the state's filtered values; so zero-or-one becomes union(step, zero) and
			// zero-or-more becomes union(path of min length 1, zero).
			final boolean isZero = !(thePath instanceof OneOrMorePath);

			if (isZero) {
				final PlanNode aZeroPlan = PlanNodes.propertyPath().pathStart(theStartVar)
				                                    .pathEnd(theEndVar)
				                                    .path(PlanNodes.empty())
				                                    .context(theContextVar)
				                                    .activeGraph(theContexts)
				                                    .minLength(0)
				                                    .filter(mState.getFilteredValues())
				                                    .build();

				aSubPlan = PlanNodes.union(aSubPlan, aZeroPlan);
			}

			return aSubPlan;

		}
		else if (thePath instanceof SequencePath) {
			PlanNode sequenceNode = null;
			final List<PropertyPath> aSubPaths = ((SequencePath) thePath).getPaths();
			final int aPathLength = aSubPaths.size();
			Variable aEndVar = null;
			for (int i = 0; i < aSubPaths.size(); i++) {
				final PropertyPath aSubPath = aSubPaths.get(i);
				final Variable aStartVar = (i == 0) ? theStartVar : aEndVar;
				// Fresh variables link the steps: for p1/p2/p3 from s to o the scans are s to v1,
				// v1 to v2 and v2 to o, with s and o given by the caller.
				aEndVar = (i == (aPathLength -1)) ? theEndVar : theInfo.getNewVariable();
				final PlanNode aSubPlanNode = rewritePropertyPath(aSubPath, aStartVar, aEndVar, theContextVar, theContexts, theInfo, theMappings);
				// Each new step is joined in front of the steps so far, so three steps give
				// join(p3, join(p2, p1)); an empty sequence returns null.
				sequenceNode = (sequenceNode == null) ? aSubPlanNode : PlanNodes.join(aSubPlanNode, sequenceNode);
			}
			return sequenceNode;
		}
		else if (thePath instanceof AlternativePath) {
			PlanNode aPlanNode = null;
			final Iterable<PropertyPath> aSubPaths = ((AlternativePath) thePath).getPaths();
			for (final PropertyPath aSubPath : aSubPaths) {
				final PlanNode aSubPlanNode = rewritePropertyPath(aSubPath, theStartVar, theEndVar, theContextVar, theContexts, theInfo, theMappings);
				// Alternatives are unioned in reverse order, so a|b|c becomes union(c, union(b,
				// a)); an empty alternative returns null.
				aPlanNode = (aPlanNode == null) ? aSubPlanNode : PlanNodes.union(aSubPlanNode, aPlanNode);
			}
			return aPlanNode;
		}

		// Reached for any path type not handled above.
		throw new AssertionError("Unknown property path: " + thePath);
	}
}

/*
 * Turns a view atom from a query rewriting into an executable plan node for the query planner. A
 * view atom whose name is not a recursive binary predicate is unfolded: every additional clause
 * with a matching head becomes one disjunct, planned by a nested QueryToPlanNode, and the
 * disjuncts are unioned, projected onto the atom's variables and cached. A recursive binary
 * predicate, when the current reasoning mode is property paths, is rewritten into a property path
 * and translated recursively into scans, joins, unions and property-path nodes. Every other case,
 * and any path the rewriter rejects, falls back to planning the atom's original atom through the
 * owning AtomToPlanNode, whose planner state and dictionary are shared.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.ClauseUtilities;
import com.clarkparsia.blackout.QueryBuilder;
import com.clarkparsia.blackout.Substitution;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.blackout.Variable;
import com.clarkparsia.blackout.ViewAtom;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.IRI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles conversion of {@link com.clarkparsia.blackout.ViewAtom} to plan nodes.
 */
final class ViewAtomToPlanNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ViewAtomToPlanNode.class);
    /**
     * Accepts predicate names ending in "VIEW"; it is handed to PropertyPathRewriter as its second
     * argument.
     */
    private static final Predicate<String> EMPTY_PREDICATE = (thePred) -> thePred.endsWith("VIEW");

    private final AtomToPlanNode mAtomToPlanNode;
    /**
     * Keys are the rewriting's recursive binary predicate names; membership decides which branch
     * transformView takes.
     */
    private final Multimap<String, Clause> mRecursiveBinaryPredicates;
    private final RewritingToPlanNodeContext mState;
    /**
     * Holds unfolded unions only, keyed by the whole view atom, so an identical atom reuses its
     * plan instead of unfolding the clauses again.
     */
    private final Map<ViewAtom, PlanNode> mViewsCache;

    private PropertyPathRewriter mPropertyPathRewriter;


    ViewAtomToPlanNode(AtomToPlanNode theAtomToPlanNode) {
        mAtomToPlanNode = theAtomToPlanNode;
        mState = mAtomToPlanNode.mQueryToPlanNode.mState;
        // Computed once from the rewriting result, so this object reflects only the rewriting
        // present at construction.
        mRecursiveBinaryPredicates = RewritingToPlanNodeUtils.computeIDBBinaryPredicateMap(mAtomToPlanNode.mQueryToPlanNode.mRewritingResult);
        mPropertyPathRewriter = new PropertyPathRewriter(mRecursiveBinaryPredicates, EMPTY_PREDICATE);

        mViewsCache = Maps.newHashMap();
    }

    /**
     * Chooses between three routes: cached or fresh unfolding for non-recursive views,
     * property-path translation for recursive binary predicates in property-path mode, and
     * planning of the original atom otherwise.
     */
    PlanNode transformView(ViewAtom theBodyAtom) throws DrasatorException {
        PlanNode result = null;
        if (! mRecursiveBinaryPredicates.containsKey(theBodyAtom.getName())) {
            result = mViewsCache.get(theBodyAtom);
            if (result == null) {
                // Names in mNotToUnfold are planned as the original atom; getDisjunct adds the
                // current name there before nested planning, which stops a view from being
                // unfolded into itself again.
                if (! mAtomToPlanNode.mQueryToPlanNode.mNotToUnfold.contains(theBodyAtom.getName())) {
                    result = getUnionFromViews(theBodyAtom, mAtomToPlanNode.mQuery);
                    mViewsCache.put(theBodyAtom, result);
                }
                else {
                    result = mAtomToPlanNode.transform(theBodyAtom.getOriginalAtom());
                }
            }
        }
        else {
            if (RecursiveReasoningMode.CURRENT == RecursiveReasoningMode.PROPERTY_PATHS) {
                // Subject and object are the atom's two arguments; the predicate term is built
                // from the view atom itself, and its value is what the rewriter turns into a path.
                QueryTerm aSubj = mAtomToPlanNode.mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
                QueryTerm aPred = mAtomToPlanNode.mQueryToPlanNode.variable(theBodyAtom);
                QueryTerm aObj = mAtomToPlanNode.mQueryToPlanNode.variable(theBodyAtom.getArgument(1));

                try {
                    // Allow Blackout to rewrite recursive binary predicates to property paths
                    PropertyPathRewriter.PropertyPath aPath = mPropertyPathRewriter.rewrite(aPred.getValue());
                    if (aPath == null) {
                        // No path for the predicate means it yields no results, so an empty plan
                        // is used.
                        result = PlanNodes.empty();
                    } else {
                        result = rewritePropertyPath(aPath, aSubj, aObj, mAtomToPlanNode.mQueryToPlanNode.mContextVar,
                                mAtomToPlanNode.mQueryToPlanNode.getScopedActiveGraph().getScope(), mState.getPlanVarInfoBuilder(), mState.getDictionary());
                    }
                } catch (IllegalArgumentException e) {
                    // A rejected rewrite is logged along with all additional clauses, then the
                    // original atom is planned as a plain atom.
                    LOGGER.warn("Unsupported cycle or rule for property {} ", theBodyAtom.getOriginalAtom().getName());
                    LOGGER.warn("Rewriting:\n{} ", Joiner.on("\n").join(mAtomToPlanNode.mQueryToPlanNode.mRewritingResult.getAdditionalClauses()));
                    LOGGER.debug("Property path translation failed: {} ", e.getMessage());
                    result = mAtomToPlanNode.transform(theBodyAtom.getOriginalAtom());
                }
            }
            else {
                result = mAtomToPlanNode.transform(theBodyAtom.getOriginalAtom());
            }
        }

        return result;
    }

    /**
     * Returns null when no additional clause unifies with the atom, which callers get as the plan.
     */
    private PlanNode getUnionFromViews(ViewAtom theBodyAtom, Clause theQueryClause) throws DrasatorException {
        PlanNode result = null;
        // The query clause's variable count is given to ClauseUtilities.renameVariables for every
        // view clause.
        Integer maxIndex = theQueryClause.getVariables().size();
        for (Clause aClauseToUnfold: mAtomToPlanNode.mQueryToPlanNode.mRewritingResult.getAdditionalClauses()) {
            Term clauseHead = aClauseToUnfold.getHead();
            if (clauseHead.getName().equals(theBodyAtom.getName()) &&
                clauseHead.getType() == theBodyAtom.getType() &&
                clauseHead.getArity() == theBodyAtom.getArity()) {
                PlanNode disjunct = getDisjunct(theBodyAtom, aClauseToUnfold, theQueryClause, maxIndex);
                if (disjunct != null) {
                    // Each disjunct is wrapped in its own scope and unions nest to the left:
                    // clauses A, B, C give union(scope(union(scope(scope(A)), scope(B))),
                    // scope(C)).
                    if (result == null) {
                        result = PlanNodes.scope().join(disjunct).build();
                    }
                    else {
                        result = PlanNodes.union(PlanNodes.scope().join(result).build(),
                                                 PlanNodes.scope().join(disjunct).build());
                    }
                }
            }
        }

        if (result != null) {
            // Only variable arguments are projected; an atom whose arguments are all constants
            // skips the projection node.
            List<Integer> varsToProject = Lists.newArrayList();
            for (Term argToProject: theBodyAtom.getArguments()) {
                if (argToProject.getType() == TermType.VARIABLE) {
                    QueryTerm varToProject = mAtomToPlanNode.mQueryToPlanNode.variable(argToProject);
                    varsToProject.add(varToProject.getName());
                }
            }
            if (! varsToProject.isEmpty()) {
                result = PlanNodes.projection(Projection.of(varsToProject), result);
            }
        }

        return result;
    }

    /**
     * Builds one disjunct as a new clause: the query clause's head and the renamed view body, both
     * with the unifier applied; returns null if the view head does not unify with the atom.
     */
    private PlanNode getDisjunct(Term theQueryAtom, Clause theView, Clause theQueryClause, Integer theMax) throws DrasatorException {
        PlanNode result = null;
        Clause theViewRenamed = ClauseUtilities.renameVariables(theView, theMax);
        Map<Variable, Term> toBeBoundMap = Maps.newHashMap();
        Substitution unifier = RewritingToPlanNodeUtils.getUnifier(theViewRenamed.getHead(), theQueryAtom, toBeBoundMap);
        if (unifier != null) {
            Term newHead = theQueryClause.getHead().apply(unifier);
            List<Term> newBody = Lists.newArrayList();
            for (Term bodyAtom: theViewRenamed.getBody()) {
                newBody.add(bodyAtom.apply(unifier));
            }

            Clause newClause = QueryBuilder.newQuery().headArgs(newHead.getArguments()).body(newBody).buildNoRename();
            // A copy, so the caller's set is unchanged while the nested planner treats this view
            // name as not to unfold.
            Set<String> notToUnfold = Sets.newHashSet(mAtomToPlanNode.mQueryToPlanNode.mNotToUnfold);
            notToUnfold.add(theQueryAtom.getName());
            QueryToPlanNode aQueryClauseToPlanNode = new QueryToPlanNode(mState,
                    mAtomToPlanNode.mQueryToPlanNode.mDistinguishedVariables,
                    mAtomToPlanNode.mQueryToPlanNode.getScopedActiveGraph(),
                    mAtomToPlanNode.mQueryToPlanNode.mContextVar,
                    mAtomToPlanNode.mQueryToPlanNode.mRewritingResult,
                    notToUnfold);

            result = aQueryClauseToPlanNode.transform(newClause, false);
            // Entries that getUnifier left in toBeBoundMap become a bind node over the subplan,
            // assigning each variable the constant value of its mapped term.
            if (! toBeBoundMap.isEmpty()) {
                BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind();
                for (Variable var: toBeBoundMap.keySet()) {
                    QueryTerm theVariable =  mAtomToPlanNode.mQueryToPlanNode.variable(var);
                    QueryTerm theConstant =  mAtomToPlanNode.mQueryToPlanNode.variable(toBeBoundMap.get(var));
                    aBindBuilder.bindTo(theVariable.getName(), Expressions.constant(theConstant.getValue()));
                }
                aBindBuilder.arg(result);
                result = aBindBuilder.build();
            }
        }

        return result;
    }


    /**
     * Recurses over the path tree; each case connects theStartVar to theEndVar, and new
     * intermediate variables come only from sequences.
     */
    private PlanNode rewritePropertyPath(PropertyPathRewriter.PropertyPath thePath,
                                         QueryTerm theStartVar,
                                         QueryTerm theEndVar,
                                         QueryTerm theContextVar,
                                         QueryDataset.Scope theScope,
                                         PlanVarInfo.Builder theInfo,
                                         MappingDictionary theMappings) {
        if (thePath instanceof PropertyPathRewriter.PredicatePath) {
            IRI aPredicate = ((PropertyPathRewriter.PredicatePath) thePath).getPredicate();
            // The predicate IRI is added to the mapping dictionary so the constant carries its
            // dictionary id.
            long aIdx = theMappings.add(aPredicate);

            return PlanNodes.scan().bgp(theStartVar, Expressions.constant(aPredicate, aIdx), theEndVar).context(theContextVar).order(IndexOrder.PSO).build();
        }
        else if (thePath instanceof PropertyPathRewriter.InversePath) {
            PropertyPathRewriter.PropertyPath aSubPath = ((PropertyPathRewriter.InversePath) thePath).getPath();
            // An inverse path is its sub-path with start and end swapped.
            return rewritePropertyPath(aSubPath, theEndVar, theStartVar, theContextVar, theScope, theInfo, theMappings);
        }
        else if (thePath instanceof PropertyPathRewriter.ZeroOrMorePath ||
                 thePath instanceof PropertyPathRewriter.OneOrMorePath ||
                 thePath instanceof PropertyPathRewriter.ZeroOrOnePath) {
            PropertyPathRewriter.PropertyPath aSubPath = ((PropertyPathRewriter.UnaryPath) thePath).getPath();
            PlanNode aSubPlan = rewritePropertyPath(aSubPath, theStartVar, theEndVar, theContextVar, theScope, theInfo, theMappings);

            // Zero-or-more and one-or-more wrap the sub-plan in a property-path node of minimum
            // length 1; zero-or-one keeps the single step.
            boolean isMoreThanOne = !(thePath instanceof PropertyPathRewriter.ZeroOrOnePath);
            if(isMoreThanOne){
                aSubPlan = PlanNodes.propertyPath().pathStart(theStartVar)
                        .pathEnd(theEndVar).path(aSubPlan).context(theContextVar).scope(theScope)
                        .minLength(1).build();
            }

            // Zero-or-more and zero-or-one add a union with a zero-length path node over an empty
            // plan, filtered by the planner state's filtered values; so a+ gives only the
            // length-1+ node, a? gives a union of a and the zero node, and a* gives a union of
            // both nodes.
            boolean isZero = !(thePath instanceof PropertyPathRewriter.OneOrMorePath);
            if (isZero) {
                PlanNode aZeroPlan = PlanNodes.propertyPath().pathStart(theStartVar)
                        .pathEnd(theEndVar).path(PlanNodes.empty()).context(theContextVar)
                        .scope(theScope).minLength(0).filter(mState.getFilteredValues()).build();

                aSubPlan = PlanNodes.union(aSubPlan, aZeroPlan);
            }

            return aSubPlan;
        }
        else if (thePath instanceof PropertyPathRewriter.SequencePath) {
            PlanNode aPlanNode = null;

            List<PropertyPathRewriter.PropertyPath> aSubPaths = ((PropertyPathRewriter.SequencePath) thePath).getPaths();
            int aPathLength = aSubPaths.size();
            QueryTerm aEndVar = null;

            for (int i = 0; i < aSubPaths.size(); i++) {
                PropertyPathRewriter.PropertyPath aSubPath = aSubPaths.get(i);

                // For p/q/r the steps run start→v1, v1→v2, v2→end, where v1 and v2 are fresh
                // variables from theInfo; only the last step ends at theEndVar.
                QueryTerm aStartVar = (i == 0) ? theStartVar : aEndVar;
                aEndVar = (i == aPathLength - 1)? theEndVar : theInfo.getNewVariable();

                PlanNode aSubPlanNode = rewritePropertyPath(aSubPath, aStartVar, aEndVar, theContextVar, theScope, theInfo, theMappings);
                // Joins accumulate with the newest step on the left; an empty sequence leaves the
                // result null.
                aPlanNode = (aPlanNode == null) ? aSubPlanNode : PlanNodes.join(aSubPlanNode, aPlanNode);
            }

            return aPlanNode;
        }
        else if (thePath instanceof PropertyPathRewriter.AlternativePath) {
            PlanNode aPlanNode = null;

            Iterable<PropertyPathRewriter.PropertyPath> aSubPaths = ((PropertyPathRewriter.AlternativePath) thePath).getPaths();
            for(PropertyPathRewriter.PropertyPath aSubPath : aSubPaths){
                PlanNode aSubPlanNode = rewritePropertyPath(aSubPath, theStartVar, theEndVar, theContextVar, theScope, theInfo, theMappings);
                // Every alternative links the same two endpoints and is unioned, the latest branch
                // on the left; with no alternatives the result is null.
                aPlanNode = (aPlanNode == null) ? aSubPlanNode : PlanNodes.union(aSubPlanNode, aPlanNode);
            }

            return aPlanNode;
        }
        else {
            // Reached only for a path type not handled above.
            throw new AssertionError("Unknown property path: " + thePath);
        }
    }
}

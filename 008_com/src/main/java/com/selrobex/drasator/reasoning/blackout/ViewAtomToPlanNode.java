/*
 * Turns a view atom into a plan node in one of three ways. If the property path rewriter accepts
 * the atom's name, the atom becomes a property path plan between its two arguments. If the
 * rewriter does not accept the name, the atom is unfolded into a union over the matching
 * additional clauses, with the result cached per atom. If the name is in the not-to-unfold set,
 * the original atom is translated instead. Each unfolded view is renamed apart from the query,
 * unified with the atom and translated by a nested QueryToPlanNode whose not-to-unfold set also
 * holds this atom's name. When the nested translation meets that name again, it translates the
 * original atom rather than unfolding the view a second time.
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
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create {@link PlanNode} object that corresponds to the {@link ViewAtom},
 * which is an unfolding view.
 *
 * @see QueryToPlanNode
 * @see AtomToPlanNode
 */
final class ViewAtomToPlanNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ViewAtomToPlanNode.class);

    private final AtomToPlanNode mAtomToPlanNode;
    private final RewritingToPlanNodeContext mState;
    /**
     * Unfolded unions keyed by view atom; only the unfolding branch writes to it.
     */
    private final Map<ViewAtom, PlanNode> mViewsCache;
    /**
     * Built once from the rewriting's additional clauses and decides per atom name whether the
     * property path branch is taken.
     */
    private final PropertyPathRewriter mPropertyPathRewriter;

    ViewAtomToPlanNode(AtomToPlanNode theAtomToPlanNode) {
        mAtomToPlanNode = theAtomToPlanNode;
        mState = mAtomToPlanNode.mQueryToPlanNode.mState;
        mPropertyPathRewriter = RecursiveReasoningUtils.createRewriter(mAtomToPlanNode.mQueryToPlanNode.mRewritingResult.getAdditionalClauses());
        mViewsCache = Maps.newHashMap();
    }

    PlanNode transformView(ViewAtom theBodyAtom) throws DrasatorException {
        PlanNode result;
        if (!mPropertyPathRewriter.canRewrite(theBodyAtom.getName())) {
            result = mViewsCache.get(theBodyAtom);
            if (result == null) {
                // The atom's name may be on the not-to-unfold list because an enclosing
                // getDisjunct added it. In that case the original atom is translated directly and
                // nothing is cached.
                if (!mAtomToPlanNode.mQueryToPlanNode.mNotToUnfold.contains(theBodyAtom.getName())) {
                    // Returns null when no additional clause matches the atom's head and unifies
                    // with it.
                    result = getUnionFromViews(theBodyAtom, mAtomToPlanNode.mQuery);
                    mViewsCache.put(theBodyAtom, result);
                } else {
                    result = mAtomToPlanNode.transform(theBodyAtom.getOriginalAtom());
                }
            }
        } else {
            // Subject is taken from argument 0 and object from argument 1, so this branch treats
            // the atom as binary. The predicate term comes from the atom itself.
            QueryTerm aSubj = mAtomToPlanNode.mQueryToPlanNode.variable(theBodyAtom.getArgument(0));
            QueryTerm aPred = mAtomToPlanNode.mQueryToPlanNode.variable(theBodyAtom);
            QueryTerm aObj = mAtomToPlanNode.mQueryToPlanNode.variable(theBodyAtom.getArgument(1));

            try {
                PropertyPathRewriter.PropertyPath aPath = mPropertyPathRewriter.rewrite(aPred.getValue().value());
                // A null path from the rewriter means the property yields nothing, so the plan is
                // the empty node.
                if (aPath == null) {
                    result = PlanNodes.empty();
                } else {
                    result = RecursiveReasoningUtils.convertPropertyPath(aPath, aSubj, aObj,
                            mAtomToPlanNode.mQueryToPlanNode.mContextVar,
                            mAtomToPlanNode.mQueryToPlanNode.getScopedActiveGraph().getScope(),
                            mState.getPlanVarInfoBuilder(), mState.getDictionary(), mState.getFilteredValues());
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from the rewrite is not propagated. The failure is
                // logged with the full list of additional clauses before the fallback.
                LOGGER.warn("Unsupported cycle or rule for property {} ",
                        theBodyAtom.getOriginalAtom().getName());
                LOGGER.warn("Rewriting:\n{} ",
                        Joiner.on("\n").join(mAtomToPlanNode.mQueryToPlanNode.mRewritingResult.getAdditionalClauses()));
                LOGGER.debug("Property path translation failed: {} ", e.getMessage());

                // fall back to translating the original atom
                result = mAtomToPlanNode.transform(theBodyAtom.getOriginalAtom());
            }
        }
        return result;
    }

    private PlanNode getUnionFromViews(ViewAtom theBodyAtom, Clause theQueryClause)
            throws DrasatorException {
        PlanNode result = null;
        // Candidate views are renamed starting from this bound, the query clause's variable
        // count, raised per view until no renamed variable is already used by the query.
        Integer maxIndex = theQueryClause.getVariables().size();
        for (Clause aClauseToUnfold : mAtomToPlanNode.mQueryToPlanNode.mRewritingResult.getAdditionalClauses()) {
            Term clauseHead = aClauseToUnfold.getHead();
            // Only clauses whose head has the same name, term type and arity as the atom are
            // candidates for unfolding.
            if (clauseHead.getName().equals(theBodyAtom.getName()) && clauseHead.getType() == theBodyAtom.getType() &&
                    clauseHead.getArity() == theBodyAtom.getArity()) {
                PlanNode disjunct;
                // Each view restarts from the shared bound. For a query with 3 variables, renaming
                // tries index 3, then 4, and so on until no renamed variable occurs in the query.
                Integer aViewMax = maxIndex;
                Clause aRenamedView = ClauseUtilities.renameVariables(aClauseToUnfold, aViewMax);
                while (!Collections.disjoint(aRenamedView.getVariables(), theQueryClause.getVariables())) {
                    aRenamedView = ClauseUtilities.renameVariables(aClauseToUnfold, ++aViewMax);
                }
                // A view whose renamed head does not unify with the atom gives null and
                // contributes nothing.
                if ((disjunct = getDisjunct(theBodyAtom, aRenamedView, theQueryClause)) != null) {
                    if (result == null) {
                        result = PlanNodes.scope().join(disjunct).build();
                    } else {
                        // Disjuncts are nested left-deep. For views A, B and C the result is
                        // union(scope(union(scope(scope(A)), scope(B))), scope(C)).
                        result = PlanNodes.union(
                                PlanNodes.scope().join(result).build(),
                                PlanNodes.scope().join(disjunct).build());
                    }
                }
            }
        }
        if (result != null) {
            // we need to project data by variables mentioned in theBody (arguments)
            // the rest of the variables are unbound
            List<Integer> varsToProject = Lists.newArrayList();
            // Constant arguments are not projected. If the atom has no variable arguments, the
            // union is returned without a projection.
            for (Term argToProject : theBodyAtom.getArguments()) {
                if (argToProject.getType() == TermType.VARIABLE) {
                    QueryTerm varToProject = mAtomToPlanNode.mQueryToPlanNode.variable(argToProject);
                    varsToProject.add(varToProject.getName());
                }
            }
            if(!varsToProject.isEmpty()) {
                result = PlanNodes.projection(Projection.of(varsToProject),
                        result);
            }
        }
        return result;
    }

    private PlanNode getDisjunct(final Term theQueryAtom, final Clause theViewRenamed, final Clause theQueryClause)
            throws DrasatorException {
        PlanNode result = null;
        // Filled by getUnifier; each entry pairs a variable with a term, and every entry later
        // becomes a bind to a constant.
        Map<Variable, Term> toBeBoundMap = Maps.newHashMap();
        Substitution unifier = RewritingToPlanNodeUtils.getUnifier(theViewRenamed.getHead(), theQueryAtom, toBeBoundMap);
        if (unifier != null) {
            // The outer query's head is carried through with the unifier, so the nested clause
            // keeps the same answer variables. Its body is replaced by the view's body.
            Term newHead = theQueryClause.getHead().apply(unifier);
            List<Term> newBody = Lists.newArrayList();
            for(Term bodyAtom : theViewRenamed.getBody()) {
                newBody.add(bodyAtom.apply(unifier));
            }
            Clause newClause = QueryBuilder.newQuery()
                    .headArgs(newHead.getArguments())
                    .body(newBody)
                    .buildNoRename();

            // Copying the set leaves the parent translator's list unchanged. Sibling views
            // therefore do not see this atom's name.
            Set<String> notToUnfold = Sets.newHashSet(mAtomToPlanNode.mQueryToPlanNode.mNotToUnfold);
            notToUnfold.add(theQueryAtom.getName());
            QueryToPlanNode aQueryClauseToPlanNode = new QueryToPlanNode(mState,
                    mAtomToPlanNode.mQueryToPlanNode.mDistinguishedVariables,
                    mAtomToPlanNode.mQueryToPlanNode.getScopedActiveGraph(),
                    mAtomToPlanNode.mQueryToPlanNode.mContextVar,
                    mAtomToPlanNode.mQueryToPlanNode.mRewritingResult,
                    notToUnfold);

            result = aQueryClauseToPlanNode.transform(newClause, false);

            // do we need to bind?
            if(!toBeBoundMap.isEmpty()) {
                BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind();
                for(Variable var : toBeBoundMap.keySet()) {
                    QueryTerm theVariable = mAtomToPlanNode.mQueryToPlanNode.variable(var);
                    QueryTerm theConstant = mAtomToPlanNode.mQueryToPlanNode.variable(toBeBoundMap.get(var));
                    aBindBuilder.bindTo(theVariable.getName(), Expressions.constant(theConstant.getValue().value()));
                }
                aBindBuilder.arg(result);
                result = aBindBuilder.build();
            }
        }
        // Null means the view head did not unify with the atom.
        return result;
    }
}

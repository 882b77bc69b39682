/*
 * Turns EXISTS conditions in a stack of filter nodes into joins with the outer input where the
 * variables allow it. The visitor flattens each chain of directly nested filters into its EXISTS
 * bodies, its other constraints and the first non-filter input, and transforms that input
 * recursively. It then joins each rewritable body, reduced to the shared variables and made
 * distinct, into a scope with the input. Bodies failing safeToRewrite stay as EXISTS filters, and
 * the other constraints are put back as filters on top.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Rewrites EXISTS filters into joins where possible.
 */
@OptionalOptimizer
public class FilterExistsRewriter extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "filters.exists";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new OptimizingVisitor() {
            @Override
            protected PlanNode transform(FilterPlanNode theFilter) {
                // The whole chain of nested filters is handled at once, so the inner filters are
                // never visited on their own; only the non-filter input below them is transformed
                // further.
                final FlatExists aFlattenResult  = flatten(theFilter);
                PlanNode aArg = transform(aFlattenResult.mArg, this);

                final Set<Integer> aArgVars = aArg.getAllVars();

                if (!aFlattenResult.mExistsBodies.isEmpty()) {
                    ScopeNode.ScopeNodeBuilder aBuilder = PlanNodes.scope();

                    for (PlanNode aBody : aFlattenResult.mExistsBodies) {
                        // The check uses the filter's own argument, which for a chain of filters
                        // is the next filter rather than the flattened input.
                        if (safeToRewrite(theFilter.getArg(), aBody)) {
                            // this is safe to rewrite
                            aBuilder = aBuilder.join(filterVars(aBody, aArgVars));
                            continue;
                        }

                        // otherwise, this has to be interpreted using a filter
                        aArg = PlanNodes.filter(Expressions.exists(aBody), aArg);
                    }

                    // The input is joined last; if no body was rewritable the builder stays empty
                    // and the input, with any EXISTS filters, goes straight to createFilters.
                    if (!aBuilder.getAllNodes().isEmpty()) {
                        aBuilder = aBuilder.join(aArg);
                        return createFilters(aBuilder.build(), aFlattenResult.mOtherExpressions);
                    }
                }

                return createFilters(aArg, aFlattenResult.mOtherExpressions);
            }

            // Each expression wraps the node built so far, so the first in the list ends up
            // innermost; flatten collects from the top of the chain down, so the nesting order is
            // reversed.
            private PlanNode createFilters(PlanNode theArg,
                                           List<Expression> theExpressions) {
                PlanNode aRoot = theArg;
                for (final Expression aExpr : theExpressions) {
                    aRoot = PlanNodes.filter(aExpr, aRoot);
                }

                return aRoot;
            }

            // Projects the body onto the variables it shares with the outer input when it has
            // others, then applies distinct, so duplicate body rows cannot repeat an outer row in
            // the join.
            private PlanNode filterVars(PlanNode theExistsBody, Set<Integer> theScopeVars) {
                PlanNode aBody = theExistsBody;
                if (!theScopeVars.containsAll(theExistsBody.getAllVars())) {
                    final Set<Integer> aVars = Sets.intersection(theScopeVars, theExistsBody.getAllVars());
                    aBody = PlanNodes.projection(Projection.project(ProjectionExpression.of(aVars)), theExistsBody);
                }

                return PlanNodes.distinct(aBody);
            }

            private FlatExists flatten(FilterPlanNode theFilter) {
                // Both lists start as the immutable empty list and are swapped for a real list on
                // first add, so a chain lacking one kind of constraint allocates nothing for it.
                List<PlanNode> aBodies = Collections.emptyList();
                FilterPlanNode aNext = theFilter;
                List<Expression> aOtherConstraints = Collections.emptyList();
                for (;;) {
                    if (aNext.getConstraint() instanceof Exists) {
                        aBodies = aBodies.isEmpty()  ? Lists.newArrayListWithExpectedSize(1) : aBodies;
                        aBodies.add(((Exists) aNext.getConstraint()).getNode());
                    }
                    else {
                        aOtherConstraints = aOtherConstraints.isEmpty() ? Lists.newArrayListWithExpectedSize(2) : aOtherConstraints;
                        aOtherConstraints.add(aNext.getConstraint());
                    }

                    if (aNext.getArg() instanceof FilterPlanNode) {
                        aNext = (FilterPlanNode) aNext.getArg();
                    }
                    else {
                        return new FlatExists(aBodies, aOtherConstraints, aNext.getArg());
                    }
                }
            }

            @Override
            protected boolean updatedVars() {
                return true;
            }
        };
    }

    /**
     * A body sharing no variable with the outer node is never rewritten. Otherwise it is rewritten
     * if it assures none of the variables it uses, or if every outer variable it uses is assured
     * by it. For example, outer variables {1, 2} with a body assuring {1} and using {1, 2} fail,
     * since variable 2 is outer, used and not assured.
     */
    static boolean safeToRewrite(PlanNode theOuterNode, PlanNode theLookupNode) {
        if (OptimizerUtil.getCommonVars(theOuterNode, theLookupNode).isEmpty()) {
            return false;
        }

        final Set<Integer> aUsed = usedVars(theLookupNode);
        if (Sets.intersection(aUsed, theLookupNode.getAssuredVars()).isEmpty()) {
            return true;
        }

        return !Streams.stream(theOuterNode.getAllVars())
                .anyMatch(theVar -> !theLookupNode.getAssuredVars().contains(theVar) && aUsed.contains(theVar));
    }

    /**
     * Gathers the variables of each visited node plus those referenced in filter constraints and
     * join conditions.
     */
    private static Set<Integer> usedVars(PlanNode theNode) {
        final Set<Integer> aUsed = Sets.newHashSet();
        theNode.accept(new BasePlanNodeVisitor() {
            @Override
            protected void defaultVisit(PlanNode theNode) {
                aUsed.addAll(theNode.getAllVars());
            }

            @Override
            public void visit(FilterPlanNode theNode) {
                defaultVisit(theNode);
                aUsed.addAll(CollectVariables.vars(theNode.getConstraint()));
            }

            @Override
            public void visitJoin(JoinPlanNode theNode) {
                super.visitJoin(theNode);
                if (theNode.getConstraint() != null) {
                    aUsed.addAll(CollectVariables.vars(theNode.getConstraint()));
                }
            }
        });

        return aUsed;
    }

    private static final class FlatExists {
        final List<PlanNode> mExistsBodies;

        final List<Expression> mOtherExpressions;

        final PlanNode mArg;

        FlatExists(List<PlanNode> theExistsBodies,
                          List<Expression> theExpressions, PlanNode theArg) {
            mExistsBodies = theExistsBodies;
            mOtherExpressions = theExpressions;
            mArg = theArg;
        }
    }
}

/*
 * Turns EXISTS filters into joins. For a filter, the whole chain of directly nested filter nodes
 * is flattened into EXISTS bodies, other constraints and the first non-filter argument, and that
 * argument is transformed. Each body that safeToRewrite accepts is joined into a scope with the
 * argument, as a distinct projection onto their shared variables. Any other body is kept as an
 * EXISTS filter. The non-EXISTS constraints are then put back as filters on top.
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
 * Optimizer that rewrites {@link com.selrobex.drasator.plan.filter.expr.Exists} filters in a chain of filters:
 * all EXISTS bodies of the chain are collected, and those that are safe to rewrite are joined with the
 * filtered argument as distinct lookups; the rest stay as EXISTS filters.
 */
public class FilterExistsOptimizer extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "filters.exists";
    }

    @Override
    public boolean essential() {
        return false;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new OptimizingVisitor() {

            @Override
            protected PlanNode transform(FilterPlanNode theFilter) {
                FlatExists aFlattenResult = flatten(theFilter);
                // The flattened base is transformed, not theFilter itself, so the nested filters
                // of the chain are not visited a second time.
                PlanNode aArg = transform(aFlattenResult.mArg, this);

                Set<Integer> aArgVars = aArg.getAllVars();

                if (!aFlattenResult.mExistsBodies.isEmpty()) {
                    ScopeNode.ScopeNodeBuilder aBuilder = PlanNodes.scope();

                    for (PlanNode aBody : aFlattenResult.mExistsBodies) {
                        // The rewrite test uses the filter's original argument, while the join
                        // uses the transformed one.
                        if (safeToRewrite(theFilter.getArg(), aBody)) {
                            aBuilder = aBuilder.join(filterVars(aBody, aArgVars));
                        } else {
                            aArg = PlanNodes.filter(Expressions.exists(aBody), aArg);
                        }
                    }

                    if (!aBuilder.isEmpty()) {
                        // The argument is joined only after at least one body has been joined;
                        // otherwise no scope is built and the argument is used directly.
                        aBuilder = aBuilder.join(aArg);
                        return createFilters(aBuilder.build(), aFlattenResult.mOtherExpressions);
                    }
                }

                return createFilters(aArg, aFlattenResult.mOtherExpressions);
            }

            private PlanNode createFilters(PlanNode theArg, List<Expression> theExpressions) {
                PlanNode aRoot = theArg;
                // The first constraint in the list ends up innermost, so the order of filters is
                // reversed compared with the original chain.
                for (Expression aExpr : theExpressions) {
                    aRoot = PlanNodes.filter(aExpr, aRoot);
                }
                return aRoot;
            }

            private PlanNode filterVars(PlanNode theExistsBody, Set<Integer> theScopeVars) {
                PlanNode aBody = theExistsBody;

                // Example: with scope vars {a,b} and body vars {b,c}, the body is projected onto
                // {b}; the distinct that follows makes each b value match at most once, as EXISTS
                // does.
                if (!theScopeVars.containsAll(theExistsBody.getAllVars())) {
                    Set<Integer> aVars = Sets.intersection(theScopeVars, theExistsBody.getAllVars());

                    aBody =
                            PlanNodes.projection(Projection.project(ProjectionExpression.of(aVars)),
                                                 theExistsBody);
                }

                return PlanNodes.distinct(aBody);
            }

            private FlatExists flatten(FilterPlanNode theFilter) {
                List<PlanNode> aBodies = Collections.emptyList();
                FilterPlanNode aNext = theFilter;
                List<Expression> aOtherConstraints = Collections.emptyList();
                // The loop walks down through directly nested filters. The lists stay the shared
                // empty list until a first element arrives.
                for(;;) {
                    if (aNext.getConstraint() instanceof Exists) {
                        aBodies = aBodies.isEmpty() ? Lists.newArrayListWithExpectedSize(1) : aBodies;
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
                        break;
                    }
                }

                return new FlatExists(aBodies, aOtherConstraints, aNext.getArg());
            }

            @Override
            protected boolean updatedVars() {
                return true;
            }
        };
    }

    /**
     * The lookup must share at least one variable with the outer node. If none of the variables
     * the lookup uses are assured by it, the rewrite is allowed. Otherwise it is allowed only when
     * no outer variable is used by the lookup without being assured there. Example: outer {a,b},
     * lookup assures {a} and uses {a,c} gives true; if the lookup also used b, it would give
     * false.
     */
    static boolean safeToRewrite(PlanNode theOuterNode, PlanNode theLookupNode) {
        if (OptimizerUtil.getCommonVars(theOuterNode, theLookupNode).isEmpty()) {
            return false;
        }

        Set<Integer> aUsed = usedVars(theLookupNode);

        if (Sets.intersection(aUsed, theLookupNode.getAssuredVars()).isEmpty()) {
            return true;
        }

        return Streams.stream(theOuterNode.getAllVars())
                      .noneMatch(theVar -> !theLookupNode.getAssuredVars().contains(theVar) &&
                                           aUsed.contains(theVar));
    }

    /**
     * Gathers each node's variables plus the variables read by filter and join constraints.
     */
    private static Set<Integer> usedVars(PlanNode theNode) {
        Set<Integer> aUsed = Sets.newHashSet();

        theNode.accept(new BasePlanNodeVisitor() {
            @Override
            protected void defaultVisit(PlanNode theNode) {
                aUsed.addAll(theNode.getAllVars());
            }

            @Override
            public void visit(FilterPlanNode theNode) {
                defaultVisit(theNode);
                aUsed.addAll(CollectVariables.vars(theNode.getConstraint()));
                // The argument is visited explicitly because this override replaces the default
                // handling for filters.
                theNode.getArg().accept(this);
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

        FlatExists(List<PlanNode> theExistsBodies, List<Expression> theExpressions, PlanNode theArg) {
            mExistsBodies = theExistsBodies;
            mOtherExpressions = theExpressions;
            mArg = theArg;
        }
    }
}

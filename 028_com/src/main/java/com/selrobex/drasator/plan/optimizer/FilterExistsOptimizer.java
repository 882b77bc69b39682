package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

/**
 * An optimizer to rewrite the constraint of a filter node of the form
 * <code>parent<sub>N</sub> filter exists (subplan)</code> or
 * <code>parent<sub>N</sub> filter not exists (subplan)</code>.
 * <p/>
 * For the <code>exists</code>, this becomes <code> [distinct] ([projection] (subplan join parent))</code>
 * with <code>scope</code> operations in the appropriate places.
 * For example, <code>?x filter exists (subplan join ?x)</code> becomes
 * <code>[scope(?x, distinct(projection(subplan)))]</code>.
 * <p/>
 * For rewriting <code>parent filter not exists (subplan)</code>, the rewriting is hard. The main problem comes from the semantics
 * of exists. Because of limited bindings propagation inside the exists filter, we can rewrite a sort of semi-join
 * for positive exists but not for the not exists.
 * <p/>
 * For now, the rewriting works as follows:
 * <ul>
 *   <li>Pick a variable ?x assured in subplan but not in parent; if there is none, use a fresh variable ?x with
 *  <code>bind(?x, true)</code> over subplan so that ?x is bound iff the pattern matched and remains unbound if it doesn't.</li>
 *   <li> <code>parent join(left outer) subplan</code></li>
 *   <li><code>filter !bound(?x)</code></li>
 *  </ul>
 *
 */
public class FilterExistsOptimizer extends VisitingPlanNodeOptimizer {
    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        // Service bodies are left untouched.
        return new OptimizingVisitor() {
            @Override
            protected boolean shouldTransformServiceNodeBody() {
                return false;
            }

            @Override
            protected PlanNode transform(FilterPlanNode theNode) {
                // The argument is optimized first; aArg is the rewritten argument used for both
                // the rewrite and the fallback.
                theNode.getArg().accept(this);
                PlanNode aArg = getNode();
                // Only a constraint that is exactly `exists` or `!exists` is matched. Such
                // expressions nested inside a conjunction are not rewritten.
                Expression aExists = findExists(theNode.getConstraint());
                if (aExists != null) {
                    PlanNode aRewriting;
                    if (aExists instanceof Not) {
                        aRewriting = rewriteNotExists(aArg, ((Exists) ((Not) aExists).getArg()).getNode());
                    }
                    else {
                        aRewriting = rewriteExists(aArg, ((Exists) aExists).getNode());
                    }
                    // Null means the rewrite was judged unsafe, so the filter is kept with its
                    // optimized argument.
                    if (aRewriting != null) {
                        return aRewriting;
                    }
                }
                return (aArg == theNode.getArg()) ? theNode : theNode.toBuilder().arg(aArg).build();
            }

            private PlanNode rewriteNotExists(PlanNode theOuterNode, PlanNode theLookupNode) {
                if(!safeToRewrite(theOuterNode, theLookupNode)) {
                    return null;
                }
                // Takes the first variable the lookup assures that the outer node lacks entirely.
                // It is unbound on the left, so after the join it is bound exactly when the lookup
                // matched.
                Optional<Integer> aNotBoundVar = pickNotBoundVar(theOuterNode, theLookupNode);
                PlanNode aLookupNode = theLookupNode;
                int aVar;
                if (aNotBoundVar.isPresent()) {
                    // we have an assured var in theLookupNode that is unbound in theOuterNode. We use this variable
                    // to test the lefthandside of the left outer join.
                    aVar = aNotBoundVar.get();
                }
                else {
                    // we must add a bind to some assured variable
                    aVar = createAuxVar(theOuterNode, theLookupNode);
                    // Binding the auxiliary variable to true over the lookup makes it bound
                    // exactly on matching rows.
                    aLookupNode = PlanNodes.bind().bindTo(aVar, Expressions.constant(Values.TRUE)).arg(theLookupNode).build();
                }

                // The left outer join keeps every outer row; rows with no lookup match leave aVar
                // unbound, and `!bound` keeps only those.
                JoinPlanNode aJoin = PlanNodes.join()
                        .outer(OuterType.LeftOuter)
                        .left(theOuterNode)
                        .right(aLookupNode)
                        .hash()
                        .build();

                PlanNode aResult = PlanNodes.filter(Expressions.not(Expressions.bound(Expressions.variable(aVar))), aJoin);
                // we cannot trust that aVar is the only variable introduced by the join. It must be projected
                // away.
                return aNotBoundVar.isPresent() ? aResult : PlanNodes.projection(Projection.project(ProjectionExpression.of(theOuterNode.getAllVars())), aResult);
            }

            private PlanNode rewriteExists(PlanNode theOuterNode, PlanNode theLookupNode) {
                if(!safeToRewrite(theOuterNode, theLookupNode)) {
                    return null;
                }

                PlanNode aRight = theLookupNode;
                // If the outer node assures every lookup variable, the lookup adds no new columns.
                // Otherwise it is projected to the shared variables, so distinct merges rows that
                // differ only in lookup-only variables. For example, lookup `{?x, ?y}` and outer
                // `{?x}` is projected to `?x`.
                if (!theOuterNode.getAssuredVars().containsAll(theLookupNode.getAllVars())) {
                    Set<Integer> aVars = Sets.intersection(theOuterNode.getAllVars(), theLookupNode.getAllVars());
                    aRight = PlanNodes.projection(Projection.project(ProjectionExpression.of(aVars)), aRight);
                }
                return PlanNodes.scopeOf(theOuterNode, PlanNodes.distinct(
                                aRight
                        ));
            }

            private boolean safeToRewrite(PlanNode theOuterNode, PlanNode theLookupNode) {
                // Without a shared variable there is nothing to correlate, so no rewrite is made.
                if( OptimizerUtil.getCommonVars(theOuterNode, theLookupNode).isEmpty()) {
                    return false;
                }
                // cannot join if it uses not assured variables that are defined on the right.
                return !Streams.stream(theOuterNode.getAllVars()).anyMatch(theVar -> !theLookupNode.getAssuredVars().contains(theVar) && usedVars(theLookupNode).contains(theVar));
            }

            // Counts variables appearing only in filter or join constraints too, not just those
            // that nodes bind.
            private Set<Integer> usedVars(PlanNode theNode) {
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

            private Expression findExists(Expression theConstraint) {
                if (theConstraint instanceof Exists) {
                    return theConstraint;
                }

                if (theConstraint instanceof Not && ((Not) theConstraint).getArg() instanceof Exists) {
                    return theConstraint;
                }

                return null;
            }

            private Optional<Integer> pickNotBoundVar(PlanNode theOuterNode, PlanNode theLookupNode) {
                return Streams.stream(theLookupNode.getAssuredVars()).filter(theVar -> !theOuterNode.getAllVars().contains(theVar)).findFirst();
            }

            private int createAuxVar(PlanNode theOuterNode, PlanNode theLookupNode) {
                // Picks one above the lookup's largest variable, or 0 if it has none, then skips
                // ids used by the outer node. For example, lookup `{3, 7}` and outer `{8, 9}`
                // gives 10.
                int aStart = theLookupNode.getAllVars().isEmpty() ? 0 : 1 + Ordering.natural().max(theLookupNode.getAllVars());
                while (theOuterNode.getAllVars().contains(aStart)) {
                    aStart++;
                }
                return aStart;
            }

            @Override
            protected boolean madeConstantSpecificTransformation() {
                return false;
            }

            @Override
            protected boolean updatedVars() {
                // Reports variable changes, since the rewrites add joins, projections and possibly
                // an auxiliary variable.
                return true;
            }
        };
    }
}

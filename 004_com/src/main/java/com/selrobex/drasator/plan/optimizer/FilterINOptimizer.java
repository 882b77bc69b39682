/*
 * Rewrites a filter of the form ?v IN (c1, …, cn) into a join with a VALUES node holding one row
 * per constant. The rewrite is tried only when the IN operand is a variable that the filter's
 * argument assures, and it is applied only when InlineSafety reports every list item as safe. The
 * children are transformed first, and only a result that is still a filter is examined. A filter
 * that fails any of these checks is returned unchanged.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

public class FilterINOptimizer extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "filters.in";
    }

    @Override
    public boolean essential() {
        return false;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new OptimizingVisitor() {

            private boolean mConstantSpecificTransformation = false;

            @Override
            protected PlanNode transform(FilterPlanNode theNode) {
                // The children are rewritten first, and the result may no longer be a filter node.
                PlanNode aTransformed = super.transform(theNode);
                if (aTransformed instanceof FilterPlanNode) {
                    theNode = (FilterPlanNode) aTransformed;

                    Optional<In> aIn = getInExpressionIfRewritable(theNode);
                    if (aIn.isPresent()) {
                        return rewrite(theNode, aIn.get(), theNode.getArg());
                    }

                    return theNode;
                }

                return aTransformed;
            }

            private PlanNode rewrite(PlanNode theFilter, In theExpression, PlanNode theNewArg) {

                // The cast holds because getInExpressionIfRewritable only returns an In whose
                // operand is a Variable.
                int aVar = ((Variable) theExpression.getExpr()).getName();

                if (!theExpression.getExprList().stream().allMatch(e -> InlineSafety.forExpression(e).isSafe())) {
                    return theFilter;
                }

                mConstantSpecificTransformation = true;

                // Example: ?x IN (1, 2) gives two binding rows, ?x=1 and ?x=2, over the single
                // variable ?x.
                Iterable<ValuesPlanNode.Bindings> aBindings = theExpression.getExprList()
                                                                          .stream()
                                                                          .map(theExpr -> ((Constant) theExpr).getValue())
                                                                          .map(theValue -> PlanNodes.bindings(PlanNodes.binding(aVar, theValue.value())))
                                                                          .collect(Collectors.toList());

                ValuesPlanNode aValues = PlanNodes.values()
                                                  .setBindings(Collections.singleton(aVar), aBindings)
                                                  .build();

                // A list that yields no bindings matches no row, so the whole filter becomes an
                // empty plan.
                if (aValues.getBindings().isEmpty()) {
                    return PlanNodes.empty();
                }

                // An existing scope takes the VALUES node as one more member instead of being
                // nested in a new scope.
                if (theNewArg instanceof ScopeNode) {
                    return ((ScopeNode) theNewArg).toBuilder()
                                                  .join(aValues)
                                                  .build();
                }

                return PlanNodes.scopeOf(theNewArg, aValues);
            }

            private Optional<In> getInExpressionIfRewritable(FilterPlanNode theFilter) {
                if (theFilter.getConstraint() instanceof In) {
                    In aIn = (In) theFilter.getConstraint();

                    if (aIn.getExpr() instanceof Variable) {
                        Variable aVar = (Variable) aIn.getExpr();

                        return theFilter.getArg().getAssuredVars().contains(aVar.getName()) ?
                                Optional.of(aIn) :

                                Optional.empty();
                    }
                }

                return Optional.empty();
            }
        };
    }
}

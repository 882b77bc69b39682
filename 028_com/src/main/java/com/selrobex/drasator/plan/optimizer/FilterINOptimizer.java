/*
 * Replaces a filter testing a variable against an IN list with a join of the filter's input and a
 * VALUES node holding one row per list entry. The base transform runs first; a rewrite happens
 * only if a filter remains, its constraint is an IN on a plain variable, the input assures that
 * variable and every list entry is inline-safe. Any such rewrite makes the visitor report the plan
 * as never reusable.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A simple optimizer that will turn IN filters on a given binding into a simple VALUES plan node if possible.
 * It must be possible to inline all children of the filter.
 */
@OptionalOptimizer
public class FilterINOptimizer extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "filters.in";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new OptimizingVisitor() {
            private boolean mConstantSpecificTransformation = false;

            @Override
            protected ReuseDecisionFunction getReuseDecisionFunction() {
                // Once any IN list has been inlined the plan holds those specific constants, so
                // NEVER_REUSE is reported; the flag is never reset for this visitor.
                return mConstantSpecificTransformation
                       ? ReuseDecisionFunctions.NEVER_REUSE
                       : ReuseDecisionFunctions.ALWAYS_REUSE;
            }

            @Override
            protected PlanNode transform(FilterPlanNode theNode) {
                final PlanNode aTransformed = super.transform(theNode);
                if (aTransformed instanceof FilterPlanNode) {
                    theNode = (FilterPlanNode) aTransformed;
                    final Optional<In> aIn = getInExpressionIfRewritable(theNode);
                    if (aIn.isPresent()) {
                        return rewrite(theNode, aIn.get(), theNode.getArg());
                    }
                    return theNode;
                }

                return aTransformed;
            }

            private PlanNode rewrite(PlanNode theFilter, In theExpression, PlanNode theNewArg) {
                int aVar = ((Variable) theExpression.getExpr()).getName();
                // If any list entry is not inline-safe the filter is returned unchanged and the
                // flag stays unset.
                if (!theExpression.getExprList().stream()
                        .allMatch(e -> InlineSafety.forExpression(e).isSafe())) {
                    return theFilter;
                }

                mConstantSpecificTransformation = true;
                // Each constant becomes a one-variable row; for variable 5 IN (1, 2) this yields
                // two rows, binding 5 to 1 and to 2.
                final Iterable<ValuesPlanNode.Bindings> aBindings = theExpression.getExprList()
                        .stream()
                        .map(theExpr -> ((Constant) theExpr).getValue())
                        .map(theValue -> PlanNodes.bindings(PlanNodes.binding(aVar, theValue.value())))
                        .collect(Collectors.toList());

                final ValuesPlanNode aValues = PlanNodes.values()
                                    .setBindings(Collections.singleton(aVar), aBindings)
                                    .build();

                // An empty IN list yields no rows, so nothing can match and the whole filter
                // becomes an empty node.
                if (aValues.getBindings().isEmpty()) {
                    return PlanNodes.empty();
                }

                // An input that is already a scope gets the VALUES node added to its joins instead
                // of being nested in a new scope.
                if (theNewArg instanceof ScopeNode) {
                    return ((ScopeNode) theNewArg).toBuilder().join(aValues).build();
                }
                else {
                    return PlanNodes.scopeOf(theNewArg, aValues);
                }
            }

            private Optional<In> getInExpressionIfRewritable(FilterPlanNode theFilter) {
                if (theFilter.getConstraint() instanceof In) {
                    final In aIn = (In) theFilter.getConstraint();
                    if (aIn.getExpr() instanceof Variable) {
                        Variable aVar = (Variable) aIn.getExpr();
                        // Only when the input assures the variable is the filter rewritten, so
                        // every input row has a value to match against the VALUES rows.
                        return theFilter.getArg().getAssuredVars().contains(aVar.getName())
                            ? Optional.of(aIn)
                            : Optional.empty();
                    }
                }

                return Optional.empty();
            }
        };
    }
}

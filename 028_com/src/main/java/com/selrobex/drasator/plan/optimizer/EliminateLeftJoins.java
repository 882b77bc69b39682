/*
 * Converts an outer join into a plain scope of its two transformed sides when an enclosing filter
 * uses a variable bound only by the right side, outside of any function that allows unbound
 * variables. The visitor keeps the constraints of the filters around the current node as a stack,
 * pushed and popped in transform(FilterPlanNode), and each outer join tests its right-only
 * variables against that stack with isFalseForUnbound. The stack is emptied while the right side
 * of an outer join or an EXISTS expression is transformed, and restored afterwards.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.AllowsUnboundVariables;
import com.google.api.client.util.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An optimizer which replaces OPTIONAL joins by inner joins when an enclosing filter
 * cannot pass if the variables bound only by the optional part are unbound.
 */
@OptionalOptimizer
public class EliminateLeftJoins extends VisitingPlanNodeOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(EliminateLeftJoins.class);

    @Override
    public String name() {
        return "optionals.eliminate";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor();
    }

    /**
     * Whether the expression uses one of the given variables outside of functions which allow unbound variables.
     */
    public static boolean isFalseForUnbound(Expression expr, Set<Integer> vars) {
        // Set by the visitor once any listed variable is found; it never goes back to false.
        MutableBoolean result = new MutableBoolean(false);
        expr.accept(new BaseExpressionVisitor() {
            @Override
            protected void visitWithArgs(Expression parent) {
                // Arguments of functions implementing AllowsUnboundVariables are not visited, so a
                // variable that appears only inside them does not count.
                if (!(parent instanceof AllowsUnboundVariables)) {
                    super.visitWithArgs(parent);
                }
            }

            @Override
            public void visit(SameTerm expr) {
                // SameTerm arguments are always visited through the base method, which bypasses
                // the AllowsUnboundVariables check above.
                super.visitWithArgs(expr);
            }

            @Override
            public void visit(Variable variable) {
                if (vars.contains(variable.getName())) {
                    result.setValue(true);
                }
            }

        });
        return result.booleanValue();
    }

    private static final class Visitor extends OptimizingVisitor {
        /**
         * Constraints of the enclosing filters, innermost last, used as a stack by
         * transform(FilterPlanNode).
         */
        private List<Expression> mFilters = Lists.newArrayList();

        @Override
        protected PlanNode transform(FilterPlanNode filter) {
            mFilters.add(filter.getConstraint());
            try {
                // The finally block pops the constraint even if transforming the subtree throws,
                // so the stack stays matched to the nesting of filters.
                return super.transform(filter);
            }
            finally {
                mFilters.remove(mFilters.size() - 1);
            }
        }

        @Override
        protected PlanNode transform(JoinPlanNode join) {
            if (!join.isOuter()) {
                return super.transform(join);
            }

            PlanNode left = join.getLeft();
            PlanNode right = join.getRight();

            // Variables bound by the right side but not by the left; only these can be unbound
            // when the optional part does not match.
            Set<Integer> varDiff = Sets.difference(right.getAllVars(), left.getAllVars());

            if (mFilters.stream()
                .anyMatch(expr -> isFalseForUnbound(expr, varDiff))) {
                LOGGER.trace("OPTIONAL {} turned into an inner join", join);
                // Both children are transformed before being combined, so outer joins nested
                // inside them are still examined.
                return PlanNodes.scopeOf(transformChild(join.getLeft()), transformChild(join.getRight()));
            }

            return super.transform(join);
        }

        @Override
        protected PlanNode transformRight(BinaryPlanNode parent, PlanNode node) {
            if (parent instanceof JoinPlanNode
                && ((JoinPlanNode) parent).isOuter()) {
                // Filters outside an outer join are hidden while its right side is transformed, so
                // an optional nested there is converted only by filters inside that right side.
                return clearFiltersAndTransform(() -> super.transformRight(parent, node));
            }
            return super.transformRight(parent, node);
        }

        @Override
        protected Expression transformExists(Expression expr) {
            // EXISTS subexpressions are likewise transformed with no enclosing filters.
            return clearFiltersAndTransform(() -> super.transformExists(expr));
        }

        protected <T> T clearFiltersAndTransform(Supplier<T> transformer) {
            // The saved list is restored in the finally block, so the filters collected before
            // this call apply again once the transformation returns.
            List<Expression> filters = mFilters;
            mFilters = Lists.newArrayList();
            try {
                return transformer.get();
            }
            finally {
                mFilters = filters;
            }
        }
    }
}

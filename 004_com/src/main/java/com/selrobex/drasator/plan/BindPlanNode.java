package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;

/**
 * <p>A unary node for binding specific variables for each value output from a sub plan. This is typically utilized to provide functional
 * support for expressions that result in a binding in a specified variable. However, it is also used internally for different purposes</p>
 * <p>Two other notes:</p>
 * <ul>
 *     <li>This node can only bind <strong>single</strong> values, the variable can have a single value, no bag or collection values</li>
 *     <li>The nodes within this class is immutable</li>
 * </ul>
 *
 */
public interface BindPlanNode extends UnaryPlanNode, BindingPlanNode {


    /**
     * Keys are output variable ids and values are the expressions bound to them.
     */
    ImmutableMap<Integer, Expression> getBindings();

    @Override
    BindPlanNodeBuilder toBuilder();

    /**
     * Determine the resulting sort type after the bindings have been applied
     * @param theBinding the binding map
     * @param theArgSortType the sort type of the argument node
     * @return the sort type after the binding has been applied to the argument
     */
    public static SortType getSortType(Map<Integer, Expression> theBinding, SortType theArgSortType) {
        // Variables bound to a constant have the same value on every row, so they count as sort
        // keys. For example, with bindings {3: constant, 4: non-constant} and an argument sorted
        // by {1}, the keys are {3, 1}.
        ImmutableSet.Builder<Integer> aSortKeyBuilder = ImmutableSet.builder();
        theBinding.entrySet().stream()
                .filter(e -> Expressions.isConstant(e.getValue()))
                .map(Map.Entry::getKey).forEach(aSortKeyBuilder::add);
        // Argument sort keys are kept only when the argument is simply sorted. Otherwise only the
        // constant-bound variables remain.
        if (theArgSortType.isSimpleSorted()) {
            theArgSortType.getSortKeys().forEach(aSortKeyBuilder::add);
        }
        // A variable listed both ways appears once, because the set builder drops duplicates.
        return SortType.by(aSortKeyBuilder.build());
    }

    interface BindPlanNodeBuilder extends UnaryPlanNodeBuilder<BindPlanNode> {

        /**
         * Get all of the binding mappings represented
         * @return the binding map
         */
        public ImmutableMap<Integer, Expression> getBindings();

        /**
         * Bind to the provided output, the output of the specified expression
         * @param theOutput the output variable to bind to
         * @param theValueProvider the provider of the expression
         * @return this builder
         */
        public BindPlanNodeBuilder bindTo(int theOutput, Expression theValueProvider);

        /**
         * Bind all of the specified elements to the mapped key value pairs
         * @param theBindings the values that should be bound
         * @return this builder
         */
        public BindPlanNodeBuilder bindAll(Iterable<Map.Entry<Integer, ? extends Expression>> theBindings);

        /**
         * Bind all of the specified map entries to this node
         * @param theBindings the values to bind
         * @return this builder
         */
        public BindPlanNodeBuilder bindAll(Map<Integer, ? extends Expression> theBindings);

        @Override
        BindPlanNodeBuilder arg(PlanNode theNode);

        @Override
        BindPlanNodeBuilder cardinality(Cardinality theCardinality);

        @Override
        BindPlanNodeBuilder cost(double theCost);

        public BindPlanNodeBuilder sortType(SortType theSortType);
    }
}

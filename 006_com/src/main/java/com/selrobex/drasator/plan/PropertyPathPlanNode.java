package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.Variable;

import java.util.Set;

/**
 * <p>Thin wrapper around property path join nodes.</p>
 *
 */
public interface PropertyPathPlanNode extends PlanNode, BindingPlanNode {

    /**
     * Binding name of the path start
     */
    Variable getPathStart();

    /**
     * Binding name of the path end
     */
    Variable getPathEnd();

    /**
     * Minimum number of times the path expression must be bound
     */
    long getMinLength();

    /**
     * The plan node for which this node is a property path
     */
    PlanNode getPath();

    /**
     * Active graphs of the path
     */
    long[] getActiveGraph();

    /**
     * Context binding
     */
    Variable getContext();

    /**
     * A filter set for the things the path may contain
     */
    Set<Long> getFilteredValues();

    /**
     * Returns the path-specific builder, not a generic one.
     */
    PropertyPathPlanNodeBuilder toBuilder();

    PropertyPathPlanNode copy();

    /**
     * Builder for property path nodes
     */
    public interface PropertyPathPlanNodeBuilder extends PlanNodeBuilder<PropertyPathPlanNode> {

        /**
         * The builder exposes getters as well as setters, so its current state can be read before
         * build.
         */
        long getMinLength();

        PropertyPathPlanNode.PropertyPathPlanNodeBuilder minLength(long theMinLength);

        PlanNode getPath();

        PropertyPathPlanNode.PropertyPathPlanNodeBuilder path(PlanNode thePath);

        Variable getPathStart();

        PropertyPathPlanNode.PropertyPathPlanNodeBuilder pathStart(Variable thePathStart);

        Variable getPathEnd();

        PropertyPathPlanNode.PropertyPathPlanNodeBuilder pathEnd(Variable thePathEnd);

        /**
         * Takes graphs as varargs, while PropertyFunctionNodeBuilder takes an array.
         */
        PropertyPathPlanNode.PropertyPathPlanNodeBuilder activeGraph(long... theGraphs);

        long[] getActiveGraph();

        PropertyPathPlanNode.PropertyPathPlanNodeBuilder context(Variable theContext);

        /**
         * Cardinality and cost are fractional doubles.
         */
        PropertyPathPlanNode.PropertyPathPlanNodeBuilder cardinality(double theCardinality);

        PropertyPathPlanNode.PropertyPathPlanNodeBuilder cost(double theCost);

        /**
         * Values are long ids, matching getFilteredValues.
         */
        PropertyPathPlanNode.PropertyPathPlanNodeBuilder filter(Set<Long> theValues);

        boolean isSortable();
    }
}

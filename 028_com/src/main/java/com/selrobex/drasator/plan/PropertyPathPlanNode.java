/*
 * Describes a plan node for a property path that runs from a start term to an end term over a
 * sub-plan, within minimum and maximum length bounds, in a given graph context and dataset scope.
 * It is a leaf node that binds variables, and it carries an optional set of values filtered per
 * cycle plus PropertyPathEvaluationInfo. To change a node, call toBuilder, set the new values and
 * build.
 */
package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.drasator.index.statistics.Cardinality;

public interface PropertyPathPlanNode extends PlanNode, BindingPlanNode, LeafNode, HasContext {

    QueryTerm getPathStart();

    QueryTerm getPathEnd();

    long getMinLength();

    long getMaxLength();

    PlanNode getPath();

    QueryTerm getContext();

    QueryDataset.Scope getScope();

    /**
     * @return null if no filter is present, or a long set containing values that should be filtered, per cycle, to avoid outputting them
     */
    LongSet getFilteredValues();

    PropertyPathEvaluationInfo getEvaluationInfo();

    @Override
    PropertyPathPlanNodeBuilder toBuilder();

    @Override
    PropertyPathPlanNode copy();

    interface PropertyPathPlanNodeBuilder extends PlanNodeBuilder<PropertyPathPlanNode>, HasContext.ContextBuilder<PropertyPathPlanNode> {

        /**
         * The builder takes and returns length bounds as int, while the node exposes them as long.
         */
        int getMinLength();

        int getMaxLength();

        PropertyPathPlanNodeBuilder minLength(int theMinLength);

        PropertyPathPlanNodeBuilder maxLength(int theMaxLength);

        PlanNode getPath();

        PropertyPathPlanNodeBuilder path(PlanNode thePath);

        QueryTerm getPathStart();

        PropertyPathPlanNodeBuilder pathStart(QueryTerm thePathStart);

        QueryTerm getPathEnd();

        PropertyPathPlanNodeBuilder pathEnd(QueryTerm thePathEnd);

        PropertyPathPlanNodeBuilder context(QueryTerm theContext);

        PropertyPathPlanNodeBuilder scope(QueryDataset.Scope theScope);

        @Override
        PropertyPathPlanNodeBuilder cardinality(Cardinality theCardinality);

        @Override
        PropertyPathPlanNodeBuilder cost(double theCost);

        PropertyPathPlanNodeBuilder filter(LongSet theFilter);

        /**
         * Replaces the whole evaluation info, including direction and fixing, rather than merging
         * it with the current one.
         */
        PropertyPathPlanNodeBuilder evaluationInfo(PropertyPathEvaluationInfo theEvaluationInfo);
    }
}

/*
 * Describes a plan node that reads the output of a MaterialisationPlanNode under a renaming of
 * variable ids. Its builder accepts either a built source or a source builder, and it narrows
 * cardinality and cost so that chained calls keep the Builder type.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.Map;

public interface ReusePlanNode extends PlanNode {

    /**
     * Keys are variable ids of the source node and values are the ids they take in this node.
     * Variables missing from the map keep their ids.
     */
    public Map<Integer, Integer> getVarMapping();

    public MaterialisationPlanNode getSource();

    @Override
    public Builder toBuilder();

    public static interface Builder extends PlanNodeBuilder<ReusePlanNode> {

        public MaterialisationPlanNode getSource();

        public MaterialisationPlanNode.Builder getSourceBuilder();

        public Builder mapping(Map<Integer, Integer> mapping);

        public Builder source(MaterialisationPlanNode source);

        public Builder source(MaterialisationPlanNode.Builder sourceBuilder);

        public Map<Integer, Integer> getVarMapping();

        @Override
        public Builder cardinality(Cardinality theCardinality);

        @Override
        public Builder cost(double theCost);

    }

}

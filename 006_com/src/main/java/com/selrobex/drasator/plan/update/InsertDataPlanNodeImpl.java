/*
 * Models an INSERT DATA update over a fixed ImmutableGraph of statements, reporting
 * PlanNodeType.InsertData and handing itself to the visitor. A builder from toBuilder starts with
 * this node's graph, may replace it through graph, and createNode wraps the result with
 * ImmutableGraph.of to make a new node.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.common.openrdf.model.ImmutableGraph;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;

import org.openrdf.model.Graph;

final class InsertDataPlanNodeImpl extends AbstractDataUpdatePlanNode implements InsertDataPlanNode {

    InsertDataPlanNodeImpl(ImmutableGraph theGraph) {
        super(theGraph);
    }

    InsertDataPlanNodeImpl(InsertDataPlanNodeImpl theNode) {
        super(theNode);
    }

    /**
     * Accepts only other InsertDataPlanNodeImpl instances, so a DeleteDataPlanNodeImpl over
     * identical statements does not pass this check.
     */
    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof InsertDataPlanNodeImpl;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.InsertData;
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public InsertDataPlanNodeBuilder toBuilder() {
        return new InsertDataPlanNodeBuilderImpl(this);
    }

    @Override
    public PlanNode copy() {
        return new InsertDataPlanNodeImpl(this);
    }

    static final class InsertDataPlanNodeBuilderImpl
            extends AbstractDataUpdatePlanNodeBuilder<InsertDataPlanNode>
            implements InsertDataPlanNodeBuilder {

        InsertDataPlanNodeBuilderImpl(InsertDataPlanNodeImpl theNode) {
            graph(theNode.getGraph());
        }

        /**
         * The inherited graph returns this same builder, which implements
         * InsertDataPlanNodeBuilder, so the cast cannot fail; it just keeps the narrower type for
         * chaining.
         */
        @Override
        public InsertDataPlanNodeBuilder graph(Graph theGraph) {
            return (InsertDataPlanNodeBuilder) super.graph(theGraph);
        }

        @Override
        protected InsertDataPlanNode createNode() {
            return new InsertDataPlanNodeImpl(ImmutableGraph.of(mGraph));
        }
    }
}

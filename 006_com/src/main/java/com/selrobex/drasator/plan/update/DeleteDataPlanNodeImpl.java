/*
 * Models a DELETE DATA update over a fixed ImmutableGraph of statements, reporting
 * PlanNodeType.DeleteData and passing itself to the visitor. toBuilder seeds the nested builder
 * with the node's graph, and createNode wraps whatever graph the builder holds with
 * ImmutableGraph.of into a new node.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.common.openrdf.model.ImmutableGraph;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;

import org.openrdf.model.Graph;

final class DeleteDataPlanNodeImpl extends AbstractDataUpdatePlanNode implements DeleteDataPlanNode {

    DeleteDataPlanNodeImpl(ImmutableGraph theGraph) {
        super(theGraph);
    }

    DeleteDataPlanNodeImpl(DeleteDataPlanNodeImpl theNode) {
        super(theNode);
    }

    /**
     * Matches only other DeleteDataPlanNodeImpl instances, so an InsertDataPlanNodeImpl holding
     * the same graph is not accepted by this check.
     */
    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof DeleteDataPlanNodeImpl;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.DeleteData;
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public DeleteDataPlanNodeBuilder toBuilder() {
        return new DeleteDataPlanNodeBuilderImpl(this);
    }

    @Override
    public PlanNode copy() {
        return new DeleteDataPlanNodeImpl(this);
    }

    static final class DeleteDataPlanNodeBuilderImpl
            extends AbstractDataUpdatePlanNodeBuilder<DeleteDataPlanNode>
            implements DeleteDataPlanNodeBuilder {

        DeleteDataPlanNodeBuilderImpl(DeleteDataPlanNodeImpl theNode) {
            graph(theNode.getGraph());
        }

        @Override
        public DeleteDataPlanNodeBuilder graph(Graph theGraph) {
            // The cast holds because the inherited graph returns this builder, which implements
            // DeleteDataPlanNodeBuilder; it only narrows the return type so chained calls keep the
            // specific builder type.
            return (DeleteDataPlanNodeBuilder) super.graph(theGraph);
        }

        @Override
        protected DeleteDataPlanNode createNode() {
            return new DeleteDataPlanNodeImpl(ImmutableGraph.of(mGraph));
        }
    }
}

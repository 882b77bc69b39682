/*
 * Implements DELETE DATA on the data-update base: the node holds a statement set and a dataset.
 * Its builder can only be made from an existing node, as toBuilder does. After that, graph can
 * replace the statements before a new node is created.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.drasator.stark.Statement;

import java.util.Set;

final class DeleteDataPlanNodeImpl extends AbstractDataUpdatePlanNode implements DeleteDataPlanNode {
    DeleteDataPlanNodeImpl(final Set<Statement> theGraph, final UpdateQueryDataset theDataset) {
        super(theGraph, theDataset);
    }


    DeleteDataPlanNodeImpl(final DeleteDataPlanNodeImpl theNode) {
        super(theNode);
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof DeleteDataPlanNodeImpl;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.DeleteData;
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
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

    static final class DeleteDataPlanNodeBuilderImpl extends AbstractDataUpdatePlanNodeBuilder<DeleteDataPlanNode> implements DeleteDataPlanNodeBuilder {
        /**
         * Both fields are seeded through the setters, so the inherited validate finds them
         * non-null whenever the source node had them.
         */
        DeleteDataPlanNodeBuilderImpl(final DeleteDataPlanNodeImpl theNode) {
            graph(theNode.getGraph());
            activeGraph(theNode.getActiveGraph());
        }

        @Override
        public DeleteDataPlanNodeBuilder graph(final Set<Statement> theGraph) {
            return (DeleteDataPlanNodeBuilder) super.graph(theGraph);
        }

        @Override
        protected DeleteDataPlanNode createNode() {
            // Statements and dataset are passed by reference, so the new node shares the same Set
            // instance as the builder.
            return new DeleteDataPlanNodeImpl(mGraph, mActiveGraph);
        }
    }
}

package com.selrobex.drasator.plan.update;

import com.selrobex.common.openrdf.model.ImmutableGraph;
import com.google.common.base.Objects;

/**
 * A base implementation for plan nodes that deal with update operations on in-memory {@link org.openrdf.model.Graph graphs}.
 *
 * @see AbstractDataUpdatePlanNodeBuilder
 */
public abstract class AbstractDataUpdatePlanNode extends AbstractUpdatePlanNode implements DataUpdatePlanNode {
    /**
     * The graph to be updated
     */
    private final ImmutableGraph mGraph;

    /**
     * Creates a new {@link AbstractDataUpdatePlanNode} containing the specified statements.
     *
     * @param theGraph the statements to be updated
     */
    public AbstractDataUpdatePlanNode(ImmutableGraph theGraph) {
        // Keeps the given graph instance as is; no copy is made here.
        mGraph = theGraph;
    }

    /**
     * Creates a new {@link AbstractDataUpdatePlanNode}
     *
     * @param theNode the node to copy from
     */
    public AbstractDataUpdatePlanNode(AbstractDataUpdatePlanNode theNode) {
        super(theNode);
        // The copy shares the source node's graph instance rather than duplicating it.
        mGraph = theNode.getGraph();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Includes the base hash, so nodes that are equal under equals also hash alike.
        return Objects.hashCode(super.hashCode(), mGraph);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object theObject) {
        // The cast below relies on the base equals having already accepted theObject.
        if (super.equals(theObject)) {
            AbstractDataUpdatePlanNode aNode = (AbstractDataUpdatePlanNode) theObject;

            return mGraph.equals(aNode.mGraph);
        }

        return false;
    }

    /**
     * Returns the statements this plan node will update.
     *
     * @return the statements
     */
    @Override
    public ImmutableGraph getGraph() {
        return mGraph;
    }
}

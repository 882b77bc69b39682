package com.selrobex.drasator.plan.update;

import com.google.common.base.Objects;
import com.drasator.stark.Statement;

import java.util.Set;

/**
 * Base class for all {@link UpdatePlanNode update plan nodes} which modify
 * data in the Knowledge Base.
 *
 */
public abstract class AbstractDataUpdatePlanNode extends AbstractUpdatePlanNode implements DataUpdatePlanNode {
    private final Set<Statement> mGraph;

    private final UpdateQueryDataset mActiveGraph;

    public AbstractDataUpdatePlanNode(final Set<Statement> theGraph,
                                      final UpdateQueryDataset theDataset) {

        // The set is stored as given, not copied. Later changes the caller makes to it show
        // through getGraph().
        mGraph = theGraph;
        mActiveGraph = theDataset;
    }

    public AbstractDataUpdatePlanNode(final AbstractDataUpdatePlanNode theNode) {
        super(theNode);

        // Shares theNode's statement set rather than copying it, so the copy and the original hold
        // the very same set.
        mGraph = theNode.getGraph();
        mActiveGraph = theNode.getActiveGraph();
    }

    @Override
    public int hashCode() {
        // Only the statements take part here and in equals. The active graph is left out of both,
        // so the two stay consistent.
        return Objects.hashCode(super.hashCode(), mGraph);
    }

    @Override
    public boolean equals(final Object theObject) {
        if (super.equals(theObject)) {
            // The cast relies on super.equals having already accepted the object.
            AbstractDataUpdatePlanNode aNode = (AbstractDataUpdatePlanNode) theObject;

            return mGraph.equals(aNode.mGraph);
        }
        else {
            return false;
        }
    }

    /**
     * Returns the {@link Statement statements} in the data of the update.
     *
     * @return the set of statements
     */
    @Override
    public Set<Statement> getGraph() {
        return mGraph;
    }

    @Override
    public UpdateQueryDataset getActiveGraph() {
        return mActiveGraph;
    }
}

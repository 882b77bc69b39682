package com.selrobex.drasator.plan.update;

import com.google.common.base.Objects;

import org.openrdf.model.Resource;

/**
 * A base implementation of a plan node for dealing with a graph-to-graph update
 */
public abstract class AbstractGraphUpdatePlanNode extends AbstractUpdatePlanNode implements GraphUpdatePlanNode {

    private final boolean mSilent;

    /**
     * Source and destination may be null; equals and hashCode handle null through Objects.equal
     * and Objects.hashCode.
     */
    private final Resource mSource;

    private final Resource mDestination;

    /**
     * Creates a new {@link AbstractGraphUpdatePlanNode}
     *
     * @param theSilent      whether or not the operation should be performed silently
     * @param theSource      the source graph
     * @param theDestination the destination graph
     */
    protected AbstractGraphUpdatePlanNode(boolean theSilent, Resource theSource, Resource theDestination) {
        mSilent = theSilent;
        mSource = theSource;
        mDestination = theDestination;
    }

    /**
     * Creates a new {@link AbstractGraphUpdatePlanNode}
     *
     * @param theNode the node to copy from
     */
    protected AbstractGraphUpdatePlanNode(AbstractGraphUpdatePlanNode theNode) {
        super(theNode);

        // The copy shares the source node's Resource values; nothing is duplicated.
        mSilent = theNode.isSilent();
        mSource = theNode.mSource;
        mDestination = theNode.mDestination;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, plus the base hash, so equal nodes hash
        // alike.
        return Objects.hashCode(super.hashCode(), mSilent, mSource, mDestination);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object theObj) {
        // The cast relies on the base equals having already accepted theObj.
        if (super.equals(theObj)) {
            AbstractGraphUpdatePlanNode aNode = (AbstractGraphUpdatePlanNode) theObj;

            // Two nodes are equal only if the silent flag and both graph identifiers match.
            return mSilent == aNode.mSilent &&
                   Objects.equal(mSource, aNode.mSource) &&
                   Objects.equal(mDestination, aNode.mDestination);
        }

        return false;
    }

    @Override
    public final Resource getDestinationGraph() {
        return mDestination;
    }

    @Override
    public final Resource getSourceGraph() {
        return mSource;
    }

    @Override
    public final boolean isSilent() {
        return mSilent;
    }
}

/*
 * Holds the state shared by graph-level update nodes: the silent flag, the source and destination
 * graphs, and the options. All of these are final fields, set once in a constructor. The copy
 * constructor carries every field across. equals and hashCode cover all four fields on top of the
 * base class's result, so two nodes that differ only in their options are unequal.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.common.base.Options;
import com.google.common.base.Objects;
import com.drasator.stark.Resource;

public abstract class AbstractGraphUpdatePlanNode extends AbstractUpdatePlanNode implements GraphUpdatePlanNode {

    /**
     * A flag indicating if errors should be ignored
     */
    private final boolean mSilent;

    /**
     * The source graph
     */
    private final Resource mSource;

    /**
     * The destination graph
     */
    private final Resource mDestination;

    private final Options mOptions;

    /**
     * Options default to Options.empty(), so CLEAR and CREATE nodes, which use this form, carry
     * empty options rather than a null reference passed by the caller.
     */
    protected AbstractGraphUpdatePlanNode(final boolean theSilent, final Resource theSource, final Resource theDestination) {
        this(theSilent, theSource, theDestination, Options.empty());
    }

    protected AbstractGraphUpdatePlanNode(final boolean theSilent, final Resource theSource, final Resource theDestination, final Options theOptions) {
        mSilent = theSilent;
        mSource = theSource;
        mDestination = theDestination;
        mOptions = theOptions;
    }

    /**
     * Fields are copied by reference, so the graphs and options object are shared with the
     * original node.
     */
    protected AbstractGraphUpdatePlanNode(final AbstractGraphUpdatePlanNode theNode) {
        super(theNode);

        mSilent = theNode.isSilent();
        mSource = theNode.mSource;
        mDestination = theNode.mDestination;
        mOptions = theNode.mOptions;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), mSilent, mSource, mDestination, mOptions);
    }

    @Override
    public boolean equals(final Object theObj) {
        if (super.equals(theObj)) {
            AbstractGraphUpdatePlanNode aNode = (AbstractGraphUpdatePlanNode) theObj;

            // Source and destination are compared with Objects.equal, which counts two nulls as
            // equal. This matters because CLEAR and CREATE nodes are built with no destination.
            return mSilent == aNode.mSilent &&
                    Objects.equal(mSource, aNode.mSource) &&
                    Objects.equal(mDestination, aNode.mDestination) &&
                    Objects.equal(mOptions, aNode.mOptions);
        }
        else {
            return false;
        }
    }

    /**
     * @return the destinationGraph
     */
    @Override
    public final Resource getDestinationGraph() {
        return mDestination;
    }

    /**
     * @return the source
     */
    @Override
    public final Resource getSourceGraph() {
        return mSource;
    }

    /**
     * @return the isSilent
     */
    @Override
    public final boolean isSilent() {
        return mSilent;
    }

    @Override
    public final Options options() {
        return mOptions;
    }
}

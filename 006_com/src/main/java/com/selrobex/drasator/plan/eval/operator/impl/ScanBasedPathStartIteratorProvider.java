/*
 * Supplies the nodes adjacent to a start node during path evaluation, drawing them from an
 * IndexScan operator. Each time the superclass pulls a solution from the scan, extractFromSolution
 * records that solution's start and end values. getIteratorOverAdjacentNodes then chooses between
 * two sources. If the start has just advanced, it keeps reading the scan's own stream while the
 * start stays the same. Otherwise it runs a fresh index lookup on the predicate and the start.
 * mTransformer turns each quad from such a lookup into its getZ value, and mNamedGraphs, derived
 * once at construction, limits those lookups to the relevant contexts.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.primitives.LongIteratorEx;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ScanBasedPathStartIteratorProvider extends OpBasedPathStartIteratorProvider<IndexScan> {

    /**
     * The start values of the two most recently extracted solutions; getIteratorOverAdjacentNodes
     * compares them to tell whether the start has just changed.
     */
    private long mPreviousStart;
    private long mCurrentStart;
    /**
     * End value of the last extracted solution, i.e. the first adjacent node to hand out when the
     * scan stream is replayed.
     */
    private long mCurrentEnd;
    /**
     * Variable name of the scan's other end, read from scan solutions while replaying.
     */
    private final int mEndIndex;
    private final QuadTransformer mTransformer;
    /**
     * Contexts applied to fresh lookups, or null for no context restriction.
     */
    private long[] mNamedGraphs;

    ScanBasedPathStartIteratorProvider(final ExecutionContext theContext,
                                       final IndexScan theOp,
                                       final int theStartIndex) {
        // When the scan has no context variable, -1 is passed as the context name.
        super(theContext, theOp.getPredicate().getIndex(), theOp, theStartIndex, theOp.getNamedGraphs(),
             theOp.getContext() != null ? theOp.getContext().getName() : -1, true);
        // A start on the subject variable makes the object the end; any other start makes the
        // subject the end.
        mEndIndex = theStartIndex == theOp.getSubject().getName() ? theOp.getObject().getName() : theOp.getSubject().getName();
        mTransformer = QuadTransformers.getTransformer(theOp.getIndexOrder());
        initNamedGraphs();
    }

    ScanBasedPathStartIteratorProvider(final ExecutionContext theContext,
                                       final IndexScan theOp) {
        // Whichever side is bound to a constant supplies the start: the subject's index if it has
        // a value, otherwise the object's.
        super(theContext, theOp.getPredicate().getIndex(), theOp, theOp.getSubject().hasValue() ? theOp.getSubject()
                       .getIndex() : theOp.getObject().getIndex(),
             theOp.getNamedGraphs(), theOp.getContext() != null ? theOp.getContext().getName() : -1);
        // The end is the side that is not bound: the object when the subject has a value, else the
        // subject.
        mEndIndex = theOp.getSubject().hasValue() ? theOp.getObject().getName() : theOp.getSubject().getName();
        mTransformer = QuadTransformers.getTransformer(theOp.getIndexOrder());
        initNamedGraphs();
        // A negative end name is rejected, since the message treats it as both ends being bound to
        // constants.
        if (mEndIndex < 0) {
            throw new IllegalArgumentException("Both subject and object cannot be bound to a constant");
        }
    }

    /**
     * A bound context wins and narrows lookups to that single graph. Otherwise the scan's graph
     * list is kept only when ID.hasNamedGraphs accepts it, and null means no context filter is
     * added in createIteratorOverAdjacentNodes.
     */
    private final void initNamedGraphs() {
        final long[] aNG = mOp.getNamedGraphs();
        if ((mOp.getContext() != null) && (mOp.getContext().hasValue())) {
            mNamedGraphs = new long[] { mOp.getContext().getIndex() };
        }
        else {
            if (aNG == null || !ID.hasNamedGraphs(aNG)) {
                mNamedGraphs = null;
            }
            else {
                mNamedGraphs = aNG;
            }
        }
    }

    /**
     * Fixes the predicate in the second slot and places the start in the first slot (SPO, PSO and
     * their C forms) or the third (OPS, POS and their C forms). Any other index order throws
     * IllegalStateException, so scans using those orders can only be served by replay.
     */
    protected LongIteratorEx<OperatorException> createIteratorOverAdjacentNodes(final long theStart) {
        final IndexOrder aOrder = mOp.getIndexOrder();
        IteratorBuilder<Quad> aBuilder = IteratorBuilder.create(mReader, aOrder).second(mPredicate);

        if (aOrder == IndexOrder.SPO || aOrder == IndexOrder.SPOC || aOrder == IndexOrder.PSO || aOrder == IndexOrder.PSOC) {
            aBuilder = aBuilder.first(theStart);
        }
        else if (aOrder == IndexOrder.OPS || aOrder == IndexOrder.OPSC || aOrder == IndexOrder.POS || aOrder == IndexOrder.POSC) {
            aBuilder = aBuilder.third(theStart);
        }
        else {
            throw new IllegalStateException("Unexpected index order: " + aOrder);
        }
        if (mNamedGraphs != null) {
            aBuilder = aBuilder.contexts(mNamedGraphs);
        }

        final Iterator<Quad> aQuadIter = aBuilder.iterator();
        // The adapter does no filtering; each quad is mapped to its getZ value under the scan's
        // index order.
        return new LongIteratorEx<OperatorException>() {

            @Override
            public boolean hasNext() throws OperatorException {
                return aQuadIter.hasNext();
            }

            @Override
            public long next() throws OperatorException {
                final Quad aNextQuad = aQuadIter.next();
                return mTransformer.getZ(aNextQuad);
            }
        };
    }

    @Override
    public LongIteratorEx<OperatorException> getIteratorOverAdjacentNodes(final long theStart) {

        // Replay only applies when theStart matches the last extracted start and that start is
        // strictly greater than the one before it. Example: previous 3, current 5, end 8; a call
        // with 5 first yields 8, then takes further scan solutions while they also start at 5. A
        // call with 4, or a repeat of 5 after the starts stopped rising, uses a fresh lookup.
        if (theStart == mCurrentStart && mCurrentStart > mPreviousStart) {
            return new LongIteratorEx<OperatorException>() {

                // The run's start, fixed when the iterator is made; mNextZ starts as the end of
                // the solution already consumed.
                private final long mFixedX = mCurrentStart;
                private long mNextZ = mCurrentEnd;

                @Override
                public boolean hasNext() throws OperatorException {
                    // A positive mNextZ is a pending node; consumeNext resets it to
                    // Long.MIN_VALUE, and values of zero or less count as nothing pending.
                    if (mNextZ > 0) {
                        return true;
                    }
                    else if (mOp.hasNext()) {
                        final Solution aPeeked = mOp.peek();
                        // With a negative start index, every peeked solution is treated as
                        // belonging to the same start.
                        final long aNextX = mStartIndex >= 0 ? aPeeked.get(mStartIndex) : mFixedX;
                        // The scan is only peeked, and a solution is consumed only when its start
                        // matches, so a solution with a new start stays in mOp for the next
                        // extraction.
                        if (aNextX == mFixedX) {
                            mNextZ = aPeeked.get(mEndIndex);
                            mOp.next();
                        }
                    }
                    // Still nothing pending here means the scan ran out or moved to another start,
                    // which ends this iterator.
                    return mNextZ > 0;
                }

                @Override
                public long next() throws OperatorException {
                    if (hasNext()) {
                        return consumeNext();
                    }
                    else {
                        throw new NoSuchElementException();
                    }
                }

                private long consumeNext() {
                    final long aTmp = mNextZ;
                    mNextZ = Long.MIN_VALUE;
                    return aTmp;
                }
            };
        }

        // No replay possible, so the adjacent nodes come from a new index lookup for theStart.
        final LongIteratorEx<OperatorException> aIter = createIteratorOverAdjacentNodes(theStart);
        return aIter;
    }

    @Override
    protected void extractFromSolution(final Solution theSolution) {
        // The superclass runs first, and mNext is read only after it returns.
        super.extractFromSolution(theSolution);
        // The old current start moves into mPreviousStart, so the replay check always compares the
        // two latest solutions.
        mPreviousStart = mCurrentStart;
        mCurrentStart = mNext;
        mCurrentEnd = theSolution.get(mEndIndex);
    }
}

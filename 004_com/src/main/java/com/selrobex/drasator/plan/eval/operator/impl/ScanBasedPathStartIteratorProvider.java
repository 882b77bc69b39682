package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.primitives.AbstractLongIterator;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.PeekingIterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <p>Defines a specialization of the PathStartIteratorProvider that instead of pulling (x, z) pairs directly from the index,
 * pulls different values from an IndexScan. This is done to take advantage of the fact that the iterated pairs for a given
 * scan will be sorted by the subject for the entire scan.</p>
 * 
 */
public class ScanBasedPathStartIteratorProvider extends OpBasedPathStartIteratorProvider<IndexScan> {

    /**
     * The previous (x) component read from the operator.
     */
    private long mPreviousStart;

    /**
     * The current (x) component read from the operator.
     */
    private long mCurrentStart;

    /**
     * The current (z) component read from the operator.
     */
    private long mCurrentEnd;

    /**
     * The index in the solution (if any) of where the z component should be bound to.
     */
    private final int mEndIndex;

    /**
     * Transformer such that for each value we can easily decode (x, y, z)
     */
    private final QuadTransformer mTransformer;

    /**
     * <p>Constructor where the start values are read from the given index in the solution.</p>
     * 
     * @param theContext the current context.
     * @param theOp the operator with which to iterate through the results
     * @param theStartIndex the index in the solution of where to read the starting (x) values
     */
    ScanBasedPathStartIteratorProvider(ExecutionContext theContext, IndexScan theOp, int theStartIndex) {
        super(theContext,
                theOp.getPredicate().getIndex(),
                theOp,
                theStartIndex,
                theOp.getNamedGraphs(),
                theOp.getContext() != null ? theOp.getContext().getName() : -1,
                true);
        // for the end index, use the other index of the scan
        mEndIndex = theStartIndex == theOp.getSubject().getName() ? theOp.getObject().getName() : theOp.getSubject().getName();
        mTransformer = QuadTransformers.getTransformer(theOp.getIndexOrder());

        initNamedGraphs();

    }

    /**
     * <p>Constructor where the start value is the constant subject or object of the scan.</p>
     * 
     * @param theContext the current context.
     * @param theOp the op with which to iterate through the results
     */
    ScanBasedPathStartIteratorProvider(ExecutionContext theContext, IndexScan theOp) {
        super(theContext,
              theOp.getPredicate().getIndex(),
              theOp,
              theOp.getSubject().isConstant() ? theOp.getSubject().getIndex() : theOp.getObject().getIndex(),
              theOp.getNamedGraphs(),
              theOp.getContext() != null ? theOp.getContext().getName() : -1);
        mEndIndex = theOp.getSubject().isConstant() ? theOp.getObject().getName() : theOp.getSubject().getName();
        mTransformer = QuadTransformers.getTransformer(theOp.getIndexOrder());

        initNamedGraphs();

        if (mEndIndex < 0) { // no variable is left to bind the (z) component to
            throw new IllegalArgumentException("Both subject and object cannot be bound to a constant");
        }
    }

    /**
     * A constant context takes precedence over the scan's named graphs. An empty or absent list
     * leaves the lookup unrestricted (null).
     */
    private final void initNamedGraphs() {
        long[] aNG = mOp.getNamedGraphs();

        if (mOp.getContext() != null && mOp.getContext().isConstant()) {
            mNamedGraphs = new long[] { mOp.getContext().getIndex() };
        }
        else if (aNG != null && aNG.length > 0) {
            mNamedGraphs = aNG;
        }
        else {
            mNamedGraphs = null;
        }
    }

    protected LongIterator createIteratorOverAdjacentNodes(long theStart) {
        IndexOrder aOrder = mOp.getIndexOrder();

        // Allocate the builder
        IteratorBuilder<Quad> aBuilder = IteratorBuilder.create(mReader, aOrder).second(mPredicate);

        // Only these eight orders are supported, and any other order throws. The start fills the
        // first or third key depending on the order, and the adjacent node is read with getZ.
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

        return new LongIterator() {
            @Override
            public boolean hasNext() throws OperatorException {
                return aQuadIter.hasNext();
            }

            @Override
            public long next() throws OperatorException {
                Quad aNextQuad = aQuadIter.next();
                return mTransformer.getZ(aNextQuad);
            }
        };
    }

    /**
     * <p>Return an iterator over all adjacent nodes in the index either in the forward or backwards directed based
     * on the entries read from the operator, and optimizing for reoccurring start nodes in the solution. As iteration
     * over the result continues, the operator is advanced as long as the (x) values continue to match.</p>
     *
     * {@inheritDoc}
     */
    @Override
    public LongIterator getIteratorOverAdjacentNodes(long theStart) {
        // Fast path: the start just read from the scan is reused only when it is larger than the
        // previous start. This relies on the scan being sorted by start, so its rows can be
        // drained instead of doing a new index lookup.
        if (theStart == mCurrentStart && mCurrentStart > mPreviousStart) {
            return new LongIterator() {

                /**
                 * The fixed X component to be returned for all iterated elements - needed to overcome sortedness within the
                 * solution that might cause this specific (x) value to be iterated over again.
                 */
                private final long mFixedX = mCurrentStart;

                /**
                 * The next (z) component to be returned from the operator.
                 */
                private long mNextZ = mCurrentEnd;

                @Override
                public boolean hasNext() throws OperatorException {
                    // A positive mNextZ is a value still pending; consumeNext clears it after it
                    // is returned.
                    if (mNextZ > 0) {
                        return true;
                    }
                    else {
                        if (mOp.hasNext()) {
                            // The operator must be a PeekingIterator so that a row with a
                            // different start can be left unconsumed.
                            Solution aPeeked = ((PeekingIterator<Solution>)mOp).peek();

                            // With a constant start (negative index), every remaining row belongs
                            // to the same start.
                            long aNextX = mStartIndex >= 0 ? aPeeked.get(mStartIndex) : mFixedX;

                            // Iteration stops at the first row with a different start, and that
                            // row stays in the operator for the next call.
                            if (aNextX == mFixedX) {
                                mNextZ = aPeeked.get(mEndIndex);
                                // additionally consume the element from the op since we just peeked at it
                                mOp.next();
                            }
                        }
                        return mNextZ > 0;
                    }
                }

                @Override
                public long next() throws OperatorException {
                    if (hasNext()) {
                        return consumeNext();
                    }
                    throw new NoSuchElementException();
                }

                private long consumeNext() {
                    long aTmp = mNextZ;
                    mNextZ = AbstractLongIterator.NO_NEXT_ELEMENT;
                    return aTmp;
                }
            };
        }
        LongIterator aIter = createIteratorOverAdjacentNodes(theStart);
        return aIter;
    }

    @Override
    protected void extractFromSolution(Solution theSolution) {
        super.extractFromSolution(theSolution);
        // The previous start must be saved before it is overwritten; mNext was just set by the
        // super call.
        mPreviousStart = mCurrentStart; // save the previous start.
        mCurrentStart = mNext;
        mCurrentEnd = theSolution.get(mEndIndex);
    }
}

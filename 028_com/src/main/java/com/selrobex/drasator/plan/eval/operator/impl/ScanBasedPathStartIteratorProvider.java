/*
 * Supplies the nodes adjacent to a path's start node through one index scan's predicate. The node
 * at the far end of each quad is read with a QuadTransformer chosen for the scan's index order,
 * and the named graphs searched are fixed once in initNamedGraphs(). As the scan's own solutions
 * are consumed, extractFromSolution() records the current and previous start and the current end.
 * getIteratorOverAdjacentNodes() can then answer from the scan's remaining solutions instead of
 * opening a new index iterator.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.primitives.LongIteratorEx;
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

    private long mPreviousStart;
    private long mCurrentStart;
    private long mCurrentEnd;
    private final int mEndIndex;
    private final QuadTransformer mTransformer;

    ScanBasedPathStartIteratorProvider(ExecutionContext theContext, IndexScan theOp, int theStartIndex) {
        super(theContext, theOp.getPredicate().getIndex(),
              theOp, theStartIndex,
              theOp.getNamedGraphs(),
              theOp.getContext() != null ? theOp.getContext().getName() : -1,
              true);
        // The end column is whichever of subject and object is not the start: when the start index
        // equals the subject's name, ends are read from the object.
        mEndIndex = theStartIndex == theOp.getSubject().getName() ?
                    theOp.getObject().getName() :
                    theOp.getSubject().getName();
        mTransformer = QuadTransformers.getTransformer(theOp.getIndexOrder());
        initNamedGraphs();
    }
    ScanBasedPathStartIteratorProvider(ExecutionContext theContext, IndexScan theOp) {
        // Without an explicit start, a constant subject makes the subject the start and otherwise
        // the object is used; the end column is then the other side.
        super(theContext, theOp.getPredicate().getIndex(),
              theOp,
              theOp.getSubject().isConstant() ?
                  theOp.getSubject().getIndex() :
                  theOp.getObject().getIndex(),
              theOp.getNamedGraphs(),
              theOp.getContext() != null ? theOp.getContext().getName() : -1);
        mEndIndex = theOp.getSubject().isConstant() ?
                    theOp.getObject().getName() :
                    theOp.getSubject().getName();
        mTransformer = QuadTransformers.getTransformer(theOp.getIndexOrder());
        initNamedGraphs();


        // mEndIndex is later used to read values from solutions, so a negative end name is
        // rejected with an IllegalArgumentException.
        if (mEndIndex < 0)
            throw new IllegalArgumentException("Both subject and object cannot be bound to a constant");
    }

    private final void initNamedGraphs() {
        long[] aNG = mOp.getNamedGraphs();
        // A constant context wins over the scan's named graph list and limits matches to that
        // single graph. With neither, mNamedGraphs stays null and no context restriction is added
        // to the index iterator.
        if (mOp.getContext() != null && mOp.getContext().isConstant()) {
            mNamedGraphs = new long[]{ mOp.getContext().getIndex() };
        }
        else if (aNG != null && aNG.length > 0) {
            mNamedGraphs = aNG;
        }
        else {
            mNamedGraphs = null;
        }
    }

    protected LongIteratorEx<OperatorException> createIteratorOverAdjacentNodes(long theStart) {
        IndexOrder aOrder = mOp.getIndexOrder();
        IteratorBuilder<Quad> aBuilder = IteratorBuilder.create(mReader, aOrder)
                                                        .second(mPredicate);
        // The predicate is always bound through second(). The start node goes through first() for
        // SPO, PSO and their C variants, and through third() for OPS, POS and theirs; any other
        // order throws.
        if (aOrder == IndexOrder.SPO || aOrder == IndexOrder.SPOC
            || aOrder == IndexOrder.PSO || aOrder == IndexOrder.PSOC) {
            aBuilder = aBuilder.first(theStart);
        }
        else if (aOrder == IndexOrder.OPS || aOrder == IndexOrder.OPSC
                 || aOrder == IndexOrder.POS || aOrder == IndexOrder.POSC) {
            aBuilder = aBuilder.third(theStart);
        }
        else {
            throw new IllegalStateException("Unexpected index order: "+aOrder);
        }
        if (mNamedGraphs != null)
            aBuilder = aBuilder.contexts(mNamedGraphs);

        final Iterator<Quad> aQuadIter = aBuilder.iterator();
        return new LongIteratorEx<OperatorException>() {
            public boolean hasNext() throws OperatorException {
                return aQuadIter.hasNext();
            }

            public long next() throws OperatorException {
                Quad aNextQuad = aQuadIter.next();
                // Each quad is mapped to one node, its Z component as the transformer defines it,
                // so the iterator yields one node per matching quad.
                return mTransformer.getZ(aNextQuad);
            }
        };
    }

    /**
     * Special case handling for when we'd get nested loop over the same value
     * NB: there could be a potential issue if sort order was based on some other key
     */
    @Override
    public LongIteratorEx<OperatorException> getIteratorOverAdjacentNodes(long theStart) {
        // Used only when theStart is the start just taken from the scan and it is larger than the
        // previous start. The returned iterator first yields mCurrentEnd, then keeps taking the
        // scan's next solutions while their start equals theStart. For example, with previous
        // start 5, current (7, 12) and remaining (7, 13), (7, 14), (8, 2), it yields 12, 13, 14,
        // then peeks 8 and stops without consuming it.
        if (theStart == mCurrentStart && mCurrentStart > mPreviousStart) {
            return new LongIteratorEx<OperatorException>() {

                private final long mFixedX = mCurrentStart;
                private long mNextZ = mCurrentEnd;

                public boolean hasNext() throws OperatorException {
                    // A positive mNextZ means a node is pending. consumeNext() sets
                    // Long.MIN_VALUE, so a zero or negative end value is treated as absent.
                    if (mNextZ > 0) {
                        return true;
                    }
                    else if(mOp.hasNext()) {
                        Solution aPeeked = mOp.peek();
                        // With a negative start index, every peeked solution counts as having the
                        // fixed start.
                        long aNextX = mStartIndex >= 0
                                      ? aPeeked.get(mStartIndex)
                                      : mFixedX;
                        if (aNextX == mFixedX) {
                            mNextZ = aPeeked.get(mEndIndex);
                            // The matched solution is consumed from mOp itself, so it is not
                            // produced again by the scan.
                            mOp.next();
                        }
                    }
                    return mNextZ > 0;
                }

                public long next() throws OperatorException {
                    if (hasNext()) {
                        return consumeNext();
                    }
                    else {
                        throw new NoSuchElementException();
                    }
                }

                private long consumeNext() {
                    long aTmp = mNextZ;
                    mNextZ = Long.MIN_VALUE;
                    return aTmp;
                }
            };
        }
        else {
            // Otherwise, including when the same start repeats, a fresh index iterator is opened.
            LongIteratorEx<OperatorException> aIter = createIteratorOverAdjacentNodes(theStart);
            return aIter;
        }

    }

    @Override
    protected void extractFromSolution(Solution mSoln) {
        super.extractFromSolution(mSoln);
        // mNext is read after the superclass call, so that call must come first. The old current
        // start becomes the previous one, which getIteratorOverAdjacentNodes() compares against.
        mPreviousStart = mCurrentStart;
        mCurrentStart = mNext;
        mCurrentEnd = mSoln.get(mEndIndex);
    }
}

/*
 * Serves start nodes for a single-predicate path by handing iteration and skipping straight to the
 * wrapped start-node iterator. For each start it returns the adjacent nodes read from an index
 * scan that has the predicate fixed. One index iterator, wrapped in RememberLastQuad, is kept
 * across calls. While the context stays the same and starts arrive in increasing order, a later
 * start skips forward in that iterator instead of scanning again. Every returned neighbor iterator
 * reads from this shared iterator, so asking for a new start moves the position under earlier
 * ones. Reset and close dispose of the shared iterator.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.primitives.AbstractSkippingLongIterator;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.query.paths.PathStartIteratorProvider;
import com.selrobex.drasator.query.paths.StartNodeIterator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * Provides start nodes for a path such as <code>?s foo+ ?o graph ?g</code> by advancing over the <code>?s</code>.
 */
class PredicatePathStartIteratorProvider<S extends StartNodeIterator>
    extends AbstractSkippingLongIterator
    implements PathStartIteratorProvider {

    /**
     * Source of start nodes and of the current context; every skipping-iterator call of this class
     * is delegated to it.
     */
    private final S mStartNodes;

    protected final long mPredicate;

    protected final IndexReader mReader;

    /**
     * True for the subject- and predicate-subject-first orders and false for the object- and
     * predicate-object-first ones; it chooses between the PSO and POS families when a scan is
     * built.
     */
    private final boolean mForward;

    protected long[] mNamedGraphs;

    /**
     * Order of the live index iterator; it is replaced together with mTransformer and the iterator
     * whenever the scan is rebuilt.
     */
    private IndexOrder mIndexOrder;

    /**
     * Builds quads in the current order's layout from predicate, start, neighbor and context, and
     * reads the start back with getY and the neighbor with getZ.
     */
    private QuadTransformer mTransformer;

    private RememberLastQuad mAdjacentNodesIterator;

    /**
     * Start of the previous call. The reuse path needs a strictly larger start, so the initial and
     * reset value Long.MAX_VALUE rules reuse out until a start has been recorded.
     */
    private long mLastStart = Long.MAX_VALUE;

    /**
     * Context the live iterator was built for; a call with any other context rebuilds the
     * iterator.
     */
    private long mLastContext = 0;

    /**
     * Taken once from the reader. The value -2L selects context-bearing index orders and range
     * bounds; any other value pins the context bounds to itself.
     */
    private final long mSingleContext;

    private final ExecutionContext mContext;

    PredicatePathStartIteratorProvider(ExecutionContext theContext,
                                       long thePredicate,
                                       S theStarts,
                                       long[] theNamedGraphs,
                                       IndexOrder theOrder) {
        // The given order only decides the direction; the order actually scanned is chosen later
        // by getIndexOrder.
        this(theContext, thePredicate, theStarts, theNamedGraphs, isForward(theOrder));
    }

    private PredicatePathStartIteratorProvider(ExecutionContext theContext,
                                       long thePredicate,
                                       S theStarts,
                                       long[] theNamedGraphs,
                                       boolean theForward) {
        mContext = theContext;
        mStartNodes = theStarts;
        mPredicate = thePredicate;
        mReader = theContext.getReader();

        mNamedGraphs = theNamedGraphs;

        mForward = theForward;
        mSingleContext = mReader.getSingleContext();
    }

    /**
     * SPO, SPOC, PSO and PSOC read forward, OPS, OPSC, POS and POSC read backward, and any other
     * order throws IllegalStateException.
     */
    private static boolean isForward(IndexOrder theIndexOrder) {
        if (theIndexOrder == IndexOrder.SPO || theIndexOrder == IndexOrder.SPOC || theIndexOrder == IndexOrder.PSO || theIndexOrder == IndexOrder.PSOC) {
            return true;
        } else if (theIndexOrder == IndexOrder.OPS || theIndexOrder == IndexOrder.OPSC || theIndexOrder == IndexOrder.POS || theIndexOrder == IndexOrder.POSC) {
            return false;
        } else {
            throw new IllegalStateException("Unexpected index order: " + theIndexOrder);
        }
    }

    /**
     * PSOC or POSC is requested only when three things hold: the single context is -2L, the
     * requested context is a wildcard, and the named graphs are not exactly one concrete graph.
     * Otherwise PSO or POS is requested, and the request passes through IndexOrders.selectOrder
     * for this reader.
     */
    private IndexOrder getIndexOrder(IndexReader theReader, boolean theForward, long theContext, long[] theNamedGraphs) {
        if (mSingleContext == -2L
            && ID.isWildcard(theContext)
            && (theNamedGraphs.length != 1 || ID.isWildcard(theNamedGraphs))) {
            return theForward ? IndexOrders.selectOrder(theReader, IndexOrder.PSOC) : IndexOrders.selectOrder(theReader, IndexOrder.POSC);
        } else {
            return theForward ? IndexOrders.selectOrder(theReader, IndexOrder.PSO) : IndexOrders.selectOrder(theReader, IndexOrder.POS);
        }
    }

    @Override
    public CloseableLongIterator getIteratorOverAdjacentNodes(long theStart) {
        // Uses the context the start iterator is currently positioned on.
        return getIteratorOverAdjacentNodes(theStart, getCurrentContext());
    }

    @Override
    public CloseableLongIterator getIteratorOverAdjacentNodes(long theStart, long theContext) {
        // A concrete context c gives the range [c, c]; a wildcard takes its range from the named
        // graphs and the reader's single context.
        long[] aContextBounds = ID.isWildcard(theContext) ? getContextBounds() : new long[] { theContext, theContext };

        long aCurrentContext = getCurrentContext();

        Quad aBegin;
        Quad aEnd;
        // Rebuilds when the context changed, on the first call, or after reset or close has
        // dropped the iterator.
        if (recreateIterator(theContext)) {
            if (mAdjacentNodesIterator != null) {
                // Closes the underlying scan, which RememberLastQuad.close alone would leave open.
                mAdjacentNodesIterator.dispose();
            }

            mLastContext = theContext;

            mIndexOrder = getIndexOrder(mReader, mForward, theContext, mNamedGraphs);
            mTransformer = QuadTransformers.getTransformer(mIndexOrder);

            // Begin and end cover every neighbor of this start under the predicate, from 0 to
            // Long.MAX_VALUE, inside the context bounds.
            aBegin = mTransformer.create(mPredicate, theStart, 0L, aContextBounds[0]);
            aEnd = mTransformer.create(mPredicate, theStart, Long.MAX_VALUE, aContextBounds[1]);

            IteratorBuilder<Quad> aBuilder = IteratorBuilder.create(mReader, mIndexOrder, (CancellationPoint) mContext.getCancellationPointSupplier().get())
                                                                       .second(mPredicate);
            // A non-zero current context limits the scan to that context; otherwise the scan is
            // limited to the named graphs.
            aBuilder = aCurrentContext != 0L ? aBuilder.context(aCurrentContext) : aBuilder.contexts(mNamedGraphs);

            mAdjacentNodesIterator = new RememberLastQuad(aBuilder.iterator());
        }
        else {
            aBegin = mTransformer.create(mPredicate, theStart, 0L, aContextBounds[0]);
            aEnd = mTransformer.create(mPredicate, theStart, Long.MAX_VALUE, aContextBounds[1]);

            Quad aLastConsumed = mAdjacentNodesIterator.getLast();
            // Forward reuse needs three things: a consumed quad, a start strictly above the
            // previous one, and not the context-first, no-current-context, multiple-context case
            // that neighbors filters. In every other case the scan is reset and skipped from its
            // beginning.
            if (aLastConsumed != null && theStart > mLastStart && !(theContext == 0L && multipleContexts() && mIndexOrder.isContextFirst())) {
                Comparator<Quad> aComparator = mAdjacentNodesIterator.comparator();

                mLastStart = theStart;
                // The whole range for this start lies before the last consumed quad, and the scan
                // only moves forward, so nothing remains for it.
                if (aComparator.compare(aEnd, aLastConsumed) < 0) {
                    return LongIterators.emptyIterator();
                } else if (aComparator.compare(aBegin, aLastConsumed) <= 0) {
                    return neighbors(aLastConsumed, aEnd, theStart, aCurrentContext);
                }
            } else {
                mAdjacentNodesIterator.reset();
            }
        }

        mLastStart = theStart;
        // skipTo gives the first quad at or after begin, or null when the scan is exhausted; that
        // quad is used only if it does not pass end.
        Quad aStartQuad = mAdjacentNodesIterator.skipTo(aBegin);
        if (aStartQuad != null && mAdjacentNodesIterator.comparator().compare(aStartQuad, aEnd) <= 0) {
            return neighbors(aStartQuad, aEnd, theStart, aCurrentContext);
        }
        else {
            return LongIterators.emptyIterator();
        }
    }

    /**
     * Returns the bounds for the graph to be queried, which can either be a single context or a range of contexts.
     * <p>
     * The context which is already encoded in the hexastore is compared to name graphs that may be specified in the
     * query.
     * </p>
     * @return the lower and upper bounds of the range of contexts that should be accepted
     */
    private long[] getContextBounds() {
        long[] aContextBounds;

        if (ID.isWildcard(mNamedGraphs)) {
            if (mSingleContext == -2L) {
                aContextBounds = new long[] { -2L, Long.MAX_VALUE };
            }
            else {
                aContextBounds = new long[] { mSingleContext, mSingleContext };
            }

            // the wildcard is not about the context which is in the hexastore
            // so we don't compare against it
        }
        else {
            // we trust that named graphs is sorted so min and max is given by first and last element
            if (mSingleContext == -2L) {
                aContextBounds = new long[] { mNamedGraphs[0], mNamedGraphs[mNamedGraphs.length - 1] };
            }
            else {
                // A non-negative result means the reader's single context is one of the named
                // graphs; the search relies on the array being sorted.
                if (Arrays.binarySearch(mNamedGraphs, mSingleContext) >= 0) {
                    aContextBounds = new long[] { mSingleContext, mSingleContext };
                }
                else {
                    // trigger empty iterator
                    aContextBounds = new long[] { Long.MAX_VALUE, Long.MAX_VALUE };
                }
            }
        }
        return aContextBounds;
    }

    /**
     * True when the reader's single context is -2L and the named graphs are a wildcard or list
     * more than one graph.
     */
    private boolean multipleContexts() {
        return mSingleContext == -2L && (ID.isWildcard(mNamedGraphs) || mNamedGraphs.length > 1);
    }

    private CloseableLongIterator neighbors(Quad theStartQuad, Quad theEndQuad, long theStart, long theCurrentContext) {
        // Yields the start quad, then the shared iterator's quads up to and bounded by end, so a
        // start's neighbors are read straight off the shared scan.
        SkippingIterator<Quad> aIterator = SkippingIterators.prepend(theStartQuad, SkippingIterators.iterateUntil(mAdjacentNodesIterator, theEndQuad));
        // With no current context and several contexts in a context-first order, the begin-to-end
        // range spans contexts and can hold quads of other starts, so only quads whose start
        // position equals theStart are kept.
        if (multipleContexts() && mIndexOrder.isContextFirst() && theCurrentContext == 0L) {
            aIterator = SkippingIterators.filter(aIterator, q -> mTransformer.getY(q) == theStart);
        }
        return toLongIterator(aIterator);
    }

    private boolean recreateIterator(long theContext) {
        // mIndexOrder is also checked because the order and transformer are only ever set together
        // with a new iterator.
        return theContext != mLastContext || mAdjacentNodesIterator == null || mIndexOrder == null;
    }

    private CloseableLongIterator toLongIterator(SkippingIterator<Quad> theQuadIterator) {
        // Each quad is turned into its neighbor through getZ. Because RememberLastQuad.close does
        // nothing, closing this iterator never ends the shared scan; only dispose does.
        return new CloseableLongIterator() {
            @Override
            public boolean hasNext() throws OperatorException {
                return theQuadIterator.hasNext();
            }

            @Override
            public long next() throws OperatorException {
                Quad aNext = theQuadIterator.next();
                return mTransformer.getZ(aNext);
            }

            @Override
            public void close() {
                theQuadIterator.close();
            }
        };
    }

    @Override
    protected long computeNext() throws OperatorException {
        // Start nodes come straight from the wrapped iterator.
        if (mStartNodes.hasNext()) {
            return mStartNodes.next();
        } else {
            return endOfData();
        }
    }

    /**
     * {@inheritDoc}
     */
    public long computeSkipTo(long theValue) {
        // Skipping moves only the start nodes; the adjacent-node scan moves on the next
        // getIteratorOverAdjacentNodes call.
        return mStartNodes.skipTo(theValue);
    }

    @Override
    protected void performReset() {
        mStartNodes.reset();
        // Clearing these, together with dropping the iterator, forces the next adjacent-node
        // request to rebuild the scan from scratch.
        mLastStart = Long.MAX_VALUE;
        mLastContext = 0L;

        if (mAdjacentNodesIterator != null) {
            mAdjacentNodesIterator.dispose();
            mAdjacentNodesIterator = null;
        }
    }

    @Override
    public void close() throws OperatorException {
        // The start iterator is closed first, then the shared scan is disposed if one exists.
        mStartNodes.close();

        if (mAdjacentNodesIterator != null) {
            mAdjacentNodesIterator.dispose();
            mAdjacentNodesIterator = null;
        }
    }

    @Override
    public long getCurrentContext() {
        return mStartNodes.getCurrentContext();
    }

    /**
     * Wraps the index scan with a one-quad lookahead, so hasNext can be asked without losing a
     * quad. It also remembers the last quad handed out by next or skipTo, so the outer class can
     * tell where the scan stands.
     */
    private static final class RememberLastQuad implements SkippingIterator<Quad> {
        private final SkippingIterator<Quad> mIterator;

        /**
         * Quad read ahead by hasNext but not yet returned; null when none is buffered.
         */
        private Quad mNext = null;

        /**
         * Last quad returned by next or skipTo; null after reset, or when skipTo ran off the end.
         */
        private Quad mLast;

        RememberLastQuad(SkippingIterator<Quad> theIterator) {
            mIterator = theIterator;
        }
        @Override
        public Quad skipTo(Quad theElement) {
            // A buffered quad at or past the target is itself the answer, since the underlying
            // iterator is already beyond it. A smaller buffered quad is dropped before skipping.
            if (mNext != null) {
                if (mIterator.comparator().compare(mNext, theElement) >= 0) {
                    return consume();
                }
                mNext = null;
            }
            // The result, possibly null, is recorded as the last quad.
            return mLast = mIterator.skipTo(theElement);
        }

        @Override
        public Comparator<Quad> comparator() {
            return mIterator.comparator();
        }

        @Override
        public long estimatedSize() {
            return mIterator.estimatedSize();
        }

        @Override
        public void reset() {
            mIterator.reset();
            mLast = null;
            mNext = null;
        }

        @Override
        public void close() {
            // the underlying iterator is only closed by dispose()
        }

        void dispose() {
            // The only path that closes the underlying scan.
            mIterator.close();
        }

        @Override
        public boolean hasNext() {
            if (mNext != null) {
                return true;
            }
            else {
                if (mIterator.hasNext()) {
                    mNext = mIterator.next();
                    return true;
                }
            }

            return false;
        }

        @Override
        public Quad next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            return consume();
        }

        /**
         * Moves the buffered quad into mLast and empties the buffer, so the next hasNext reads a
         * fresh quad.
         */
        private Quad consume() {
            mLast = mNext;
            mNext = null;
            return mLast;
        }

        Quad getLast() {
            return mLast;
        }
    }
}

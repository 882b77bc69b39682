/*
 * Serves the start nodes of a single-predicate path and, for any start node, the nodes one step
 * away along that predicate. As an iterator it passes the wrapped start-node iterator through
 * unchanged. getIteratorOverAdjacentNodes scans the index for quads with the predicate and that
 * start, and maps each quad to its other end. One scan is kept in mAdjacentNodesIterator and
 * shared across calls: it is advanced forward when starts arrive in ascending order, rewound
 * otherwise, and rebuilt when the context changes. Reset and close both release that scan along
 * with the start nodes.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.AbstractSkippingIterator;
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

/**
 * Provides the start nodes of a path over a single predicate and iterates over the nodes adjacent to a start node
 * along that predicate, in the forward or backward direction.
 */
class PredicatePathStartIteratorProvider<S extends StartNodeIterator> extends AbstractSkippingLongIterator implements PathStartIteratorProvider {
    /**
     * Source of start nodes; it also supplies the current context when the caller does not pass
     * one.
     */
    final S mStartNodes;
    protected final long mPredicate;
    protected final IndexReader mReader;
    /**
     * True for subject-to-object lookups, fixed once from the index order given to the public
     * constructor.
     */
    private final boolean mForward;

    /**
     * Named graphs the scan is limited to when no single context is bound. getContextBounds treats
     * the first and last entries as range ends and binary-searches the array, so it has to be in
     * ascending order.
     */
    protected long[] mNamedGraphs;

    private IndexOrder mIndexOrder;
    private QuadTransformer mTransformer;
    /**
     * Start node of the previous lookup. MAX_VALUE means none yet, so the first forward-reuse test
     * cannot pass.
     */
    private long mLastStart = Long.MAX_VALUE;
    /**
     * Context the shared scan was built for; each call compares against it to decide whether the
     * scan can be kept.
     */
    private long mLastContext = 0;

    /**
     * Read once from the reader. A value of -2 makes the code range over several contexts; any
     * other value is used as the only context.
     */
    private final long mSingleContext;

    /**
     * Shared index scan reused across lookups; it remembers the last quad it returned so the next
     * lookup can tell where it stands.
     */
    private RememberLastQuad mAdjacentNodesIterator;

    PredicatePathStartIteratorProvider(final ExecutionContext theContext, final long thePredicate, final S theStarts, final long[] theNamedGraphs, final IndexOrder theOrder) {
        this(theContext, thePredicate, theStarts, theNamedGraphs, isForward(theOrder));
    }

    private PredicatePathStartIteratorProvider(final ExecutionContext theContext, final long thePredicate, final S theStarts, final long[] theNamedGraphs, final boolean theForward) {
        mStartNodes = theStarts;
        mPredicate = thePredicate;
        mReader = theContext.getReader();
        mNamedGraphs = theNamedGraphs;
        mForward = theForward;
        mSingleContext = mReader.getSingleContext();
    }

    /**
     * SPO, PSO and their context variants read forward; OPS, POS and theirs read backward; any
     * other order fails with IllegalStateException.
     */
    private static boolean isForward(final IndexOrder theIndexOrder) {
        if (theIndexOrder == IndexOrder.SPO
                || theIndexOrder == IndexOrder.SPOC
                || theIndexOrder == IndexOrder.PSO
                || theIndexOrder == IndexOrder.PSOC) {
            return true;
        } else if (theIndexOrder == IndexOrder.OPS
                || theIndexOrder == IndexOrder.OPSC
                || theIndexOrder == IndexOrder.POS
                || theIndexOrder == IndexOrder.POSC) {
            return false;
        }
        throw new IllegalStateException("Unexpected index order: " + theIndexOrder);
    }

    private IndexOrder getIndexOrder(final IndexReader theReader, final boolean theForward, final long theContext, final long[] theNamedGraphs) {
        final IndexOrder anOrder;
        // Context-suffixed orders are chosen only when several contexts are in play:
        // mSingleContext is -2, the context is unbound, and the named graphs are not exactly one
        // concrete graph. Otherwise the three-key order is used.
        if (mSingleContext == -2
                && ID.isWildcard(theContext)
                && (theNamedGraphs.length != 1 || ID.isWildcard(theNamedGraphs))) {
            anOrder = theForward ? IndexOrders.selectOrder(theReader, IndexOrder.PSOC) : IndexOrders.selectOrder(theReader, IndexOrder.POSC);
        } else {
            anOrder = theForward ? IndexOrders.selectOrder(theReader, IndexOrder.PSO) : IndexOrders.selectOrder(theReader, IndexOrder.POS);
        }
        return anOrder;
    }

    /**
     * Builds an iterator over all nodes adjacent to the given node in the current context
     */
    @Override
    public CloseableLongIterator getIteratorOverAdjacentNodes(final long theStart) {
        final long aContext = getCurrentContext();

        return getIteratorOverAdjacentNodes(theStart, aContext);
    }

    @Override
    public CloseableLongIterator getIteratorOverAdjacentNodes(final long theStart, final long theContext) {
        // Range for the context position of the quads: the named-graph bounds when the context is
        // a wildcard, else that context alone, e.g. context 7 gives [7, 7].
        final long[] aContextBounds = ID.isWildcard(theContext) ? getContextBounds() : new long[]{theContext, theContext};
        final long aCurrentContext = theContext;

        final Quad aBegin;
        final Quad aEnd;
        // A new scan is needed on the first call, after a reset, or when the context differs from
        // the one the current scan serves.
        if (recreateIterator(theContext)) {
            // Update our iterators as we've changed the context we searching over
            if (mAdjacentNodesIterator != null) {
                mAdjacentNodesIterator.dispose();
            }
            mLastContext = theContext;
            mIndexOrder = getIndexOrder(mReader, mForward, theContext, mNamedGraphs);
            mTransformer = QuadTransformers.getTransformer(mIndexOrder);
            // Restrict the scan to the current context if it is bound, otherwise to the named graphs
            aBegin = mTransformer.create(mPredicate, theStart, 0, aContextBounds[0]);
            aEnd = mTransformer.create(mPredicate, theStart, Long.MAX_VALUE, aContextBounds[1]);
            // The scan is bound only to the predicate and the context or contexts, not to the
            // start node, so one scan serves every start and each lookup positions it with skipTo.
            IteratorBuilder<Quad> aBuilder = IteratorBuilder.create(mReader, mIndexOrder).second(mPredicate);
            aBuilder = aCurrentContext != 0 ? aBuilder.context(aCurrentContext) : aBuilder.contexts(mNamedGraphs);
            // The wrapper records the last quad returned, which later calls use to decide whether
            // to continue from the current position.
            mAdjacentNodesIterator = new RememberLastQuad(aBuilder.iterator());
        } else {
            // Begin and end span every object of this start, object 0 through Long.MAX_VALUE,
            // within the context bounds.
            aBegin = mTransformer.create(mPredicate, theStart, 0, aContextBounds[0]);
            aEnd = mTransformer.create(mPredicate, theStart, Long.MAX_VALUE, aContextBounds[1]);

            final Quad aLastConsumed = mAdjacentNodesIterator.getLast();

            // Continuing forward works only when starts increase and, for a context-first order
            // over several contexts, the context is bound. Otherwise quads for the new start may
            // lie before the current position.
            if (aLastConsumed != null && theStart > mLastStart
                    && (theContext != 0 || !multipleContexts() || !mIndexOrder.isContextFirst())) {

                final Comparator<Quad> aComparator = mAdjacentNodesIterator.comparator();
                mLastStart = theStart;

                // The scan is already past this start's whole range. Example: the previous start 5
                // read ahead to a quad of start 12; a lookup for start 9 then has no neighbors
                // left.
                if (aComparator.compare(aEnd, aLastConsumed) < 0) {
                    return LongIterators.emptyIterator();
                }

                // The last quad read already lies inside this start's range, so it is reused as
                // the first neighbor, since skipping would move past it.
                if (aComparator.compare(aBegin, aLastConsumed) <= 0) {
                    return neighbors(aLastConsumed, aEnd, theStart, aCurrentContext);
                }
            } else {
                // The starts went backwards or the order cannot be continued, so the scan is
                // rewound before skipping.
                mAdjacentNodesIterator.reset();
            }
        }

        // Recorded here for the paths that reach skipTo; the forward branch sets it itself.
        mLastStart = theStart;
        // skipTo gives the first quad at or after aBegin, or null when the scan is exhausted. A
        // quad past aEnd belongs to a later start, so both cases mean no neighbors.
        final Quad aStartQuad = mAdjacentNodesIterator.skipTo(aBegin);

        if (aStartQuad == null || mAdjacentNodesIterator.comparator().compare(aStartQuad, aEnd) > 0) {
            return LongIterators.emptyIterator();
        }

        return neighbors(aStartQuad, aEnd, theStart, aCurrentContext);
    }

    /**
     * With -2: all contexts from -2 upward, or the first through last named graph. Otherwise the
     * single context alone. If named graphs are given but do not contain it, the result is
     * [MAX_VALUE, MAX_VALUE], a range holding only that one value.
     */
    private long[] getContextBounds() {
        final long[] aBounds;
        if (ID.isWildcard(mNamedGraphs)) {
            if (mSingleContext == -2) {
                aBounds = new long[]{-2, Long.MAX_VALUE};
            } else {
                aBounds = new long[]{mSingleContext, mSingleContext};
            }
        } else {
            if (mSingleContext == -2) {
                aBounds = new long[]{mNamedGraphs[0], mNamedGraphs[mNamedGraphs.length - 1]};
            } else {
                if (Arrays.binarySearch(mNamedGraphs, mSingleContext) >= 0) {
                    aBounds = new long[]{mSingleContext, mSingleContext};
                } else {
                    aBounds = new long[]{Long.MAX_VALUE, Long.MAX_VALUE};
                }
            }
        }
        return aBounds;
    }

    /**
     * True when the scan may see several contexts: mSingleContext is -2 and either all graphs or
     * more than one named graph apply.
     */
    private boolean multipleContexts() {
        return mSingleContext == -2 && (ID.isWildcard(mNamedGraphs) || mNamedGraphs.length > 1);
    }

    private CloseableLongIterator neighbors(final Quad theStartQuad, final Quad theEndQuad, final long theStart, final long theCurrentContext) {

        // Replays the start quad and then continues on the shared scan up to the end quad, so
        // consuming the result advances the same scan that later calls test against.
        SkippingIterator<Quad> aIterator = SkippingIterators.prepend(theStartQuad, SkippingIterators.iterateUntil(mAdjacentNodesIterator, theEndQuad));
        // With a context-first order over multiple contexts the scanned range also covers quads of other start nodes,
        // so keep only those of the given start node
        if (multipleContexts() && mIndexOrder.isContextFirst() && theCurrentContext == 0) {
            aIterator = SkippingIterators.filter(aIterator, q -> mTransformer.getY(q) == theStart);
        }

        return toLongIterator(aIterator);
    }

    private boolean recreateIterator(final long theContext) {
        return (theContext != mLastContext || mAdjacentNodesIterator == null || mIndexOrder == null);
    }

    /**
     * Each quad is turned into its other end with getZ from mTransformer, whose field is read at
     * every call.
     */
    private CloseableLongIterator toLongIterator(final SkippingIterator<Quad> theQuadIterator) {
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

    /**
     * The provider's own iteration is exactly the start nodes.
     */
    protected long computeNext() throws OperatorException {
        if (mStartNodes.hasNext()) {
            return mStartNodes.next();
        }
        return endOfData();
    }

    public long computeSkipTo(final long theValue) {
        return mStartNodes.skipTo(theValue);
    }

    @Override
    protected void performReset() {
        // Dropping the scan and the last start forces the next lookup to rebuild from scratch.
        mStartNodes.reset();

        mLastStart = Long.MAX_VALUE;
        mLastContext = 0;
        if (mAdjacentNodesIterator != null) {
            mAdjacentNodesIterator.dispose();
            mAdjacentNodesIterator = null;
        }
    }

    @Override
    public void close() throws OperatorException {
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
     * Skipping iterator over the shared scan that keeps the most recent quad from next or skipTo;
     * it is null after exhaustion or reset.
     */
    private static final class RememberLastQuad extends AbstractSkippingIterator<Quad> {
        private final SkippingIterator<Quad> mIterator;

        private Quad mLast;

        RememberLastQuad(SkippingIterator<Quad> theIterator) {
            super(theIterator.comparator());
            mIterator = theIterator;
        }

        @Override
        protected Quad computeNext() {
            if (mIterator.hasNext()) {
                mLast = mIterator.next();
                return mLast;
            }
            mLast = null;
            return endOfData();
        }

        @Override
        protected Quad computeSkipTo(Quad theTarget) {
            mLast = mIterator.skipTo(theTarget);
            return mLast;
        }

        @Override
        protected void performReset() {
            mIterator.reset();
            mLast = null;
        }

        Quad getLast() {
            return mLast;
        }

        /**
         * close does nothing, so closing a neighbor iterator leaves the shared scan open; dispose
         * performs the actual release.
         */
        @Override
        public void close() {
        }

        void dispose() {
            super.close();
            mIterator.close();
        }
    }
}

/*
 * Counts runs of quads at three levels: per context, per context and first key, and per context,
 * first and second key, where the two keys come from the PairSelector of an index order. The
 * counter holds the current keys and a running count for each level. When an incoming quad changes
 * a key, the finished runs at that level and below go to the listeners, and finish flushes the
 * open runs and finishes each listener. Runs merge only across consecutive quads, so the input
 * must be grouped by context, then first key, then second key. countAll drives this over a quad
 * source into sorted-array builders and returns the filled arrays.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.SkippingIterable;
import com.selrobex.drasator.index.memory.MemIndexUtils;

public class IndexCounters {

    /**
     * Any listener may be null to skip that kind of count, but at least one must be given; the
     * order only selects the pair selector.
     */
    @SuppressWarnings("resource")
    public static IndexCounter create(final IndexOrder theOrder,
                                      final Indexer<BinaryCount, ?> theBinaryListener,
                                      final Indexer<UnaryCount, ?> theUnaryListener,
                                      final Indexer<ContextCount, ?> theContextListener) {
        return new IndexCounterWithListeners(theOrder, theBinaryListener, theUnaryListener, theContextListener);
    }

    public static IndexCounterResult countAll(final SkippingIterable<Quad> theQuads,
                                        final IndexOrder theBinaryOrder,
                                        final IndexOrder theUnaryOrder,
                                        final IndexOrder theContextOrder) {
        assert theBinaryOrder != null || theUnaryOrder != null || theContextOrder != null : "No order specified";
        assert theBinaryOrder == null || theBinaryOrder.isBinary(): "not a binary index order";
        assert theUnaryOrder == null || theUnaryOrder.isUnary() : "not a unary index order";
        assert theBinaryOrder == null || theUnaryOrder == null
                || PairSelector.getSelector(theBinaryOrder) == PairSelector.getSelector(theUnaryOrder) : "conflicting binary and unary order";

        // The selector order falls back from binary to unary to context; binary and unary share a
        // selector, so either gives the same keys, and with only a context order the keys feed no
        // listener.
        IndexOrder aOrder = theBinaryOrder != null ? theBinaryOrder :
                            theUnaryOrder  != null ? theUnaryOrder : theContextOrder;

        SortedArray<BinaryCount> aBinaryCounts = theBinaryOrder != null ? MemIndexUtils.createBinaryArray(theBinaryOrder) : null;
        SortedArray<UnaryCount> aUnaryCounts = theUnaryOrder != null ? MemIndexUtils.createUnaryArray(theUnaryOrder) : null;
        SortedArray<ContextCount> aContextCounts = theContextOrder != null ? MemIndexUtils.createContextCountArray() : null;

        IndexUpdater<BinaryCount> aBinaryUpdater = theBinaryOrder != null ? IndexUpdaters.sortedArrayBuilder(aBinaryCounts) : null;
        IndexUpdater<UnaryCount> aUnaryUpdater = theUnaryOrder != null ? IndexUpdaters.sortedArrayBuilder(aUnaryCounts) : null;
        IndexUpdater<ContextCount> aContextUpdater = theContextOrder != null ? IndexUpdaters.sortedArrayBuilder(aContextCounts) : null;

        IndexCounter aCounter = create(aOrder, aBinaryUpdater, aUnaryUpdater, aContextUpdater);

        // The iterator is closed even if counting throws; every quad counts as added, adding one
        // to each open run.
        try (CloseableIterator<Quad> aIter = theQuads.iterator()) {
            aIter.forEachRemaining(aCounter::added);
        }

        // Finishing after the loop flushes the last open runs and finishes the builders before the
        // arrays are returned.
        aCounter.finish();

        return new IndexCounterResult(aBinaryCounts, aUnaryCounts, aContextCounts);
    }

    private static class IndexCounterWithListeners  extends IndexListenerBase<Quad> implements IndexCounter {

        private final PairSelector mPairSelector;

        private final Indexer<BinaryCount, ?> mBinaryListener;
        private final Indexer<UnaryCount, ?> mUnaryListener;
        private final Indexer<ContextCount, ?> mContextListener;

        /**
         * Keys start at zero with zero counts; since zero counts are never emitted, the first
         * quad's rollover emits nothing, and if its keys are all zero no rollover happens at all.
         */
        private long first  = 0L;
        private long second = 0L;
        private long context = 0L;

        /**
         * Running totals for the current context, for the current context and first key, and for
         * the current context, first and second key.
         */
        private long contextCount = 0L;
        private long firstCount = 0L;
        private long secondCount = 0L;


        private IndexCounterWithListeners(final IndexOrder order,
                                final Indexer<BinaryCount, ?> theBinaryListener,
                                final Indexer<UnaryCount, ?> theUnaryListener,
                                final Indexer<ContextCount, ?> theContextListener) {
            mPairSelector = PairSelector.getSelector(order);
            mBinaryListener = theBinaryListener;
            mUnaryListener = theUnaryListener;
            mContextListener = theContextListener;

            assert mBinaryListener != null || mUnaryListener != null || mContextListener != null : "No listener provided";
        }

        @Override
        public void added(final Quad aQuad) {
            count(aQuad, 1);
        }

        @Override
        public void removed(final Quad aQuad) {
            count(aQuad, -1);
        }

        /**
         * {@inheritDoc}
         */
        public void count(final Quad theQuad, final int theIncrement) {
            try {
                long x = mPairSelector.first(theQuad);
                long y = mPairSelector.second(theQuad);
                long c = theQuad.getContext();

                // A new context ends every open run, so all three are emitted with the old keys
                // before the keys reset to this quad's. For quads (c1,a,b), (c1,a,b), (c1,a,d),
                // (c2,a,d), the third emits binary (a,b,2,c1) and the fourth emits context 3 for
                // c1, unary (a,3,c1) and binary (a,d,1,c1).
                if (c != context) { // different context, so all counts need to be rolled over.
                    // A run whose adds and removes cancel out is skipped; a net negative total is
                    // emitted as it stands.
                    if (contextCount != 0L && mContextListener != null) {
                        mContextListener.value(ContextCounts.create(contextCount, context));
                    }
                    if (firstCount != 0L && mUnaryListener != null) {
                        mUnaryListener.value(UnaryCounts.create(first, firstCount, context));
                    }
                    if (secondCount != 0L && mBinaryListener != null) {
                        mBinaryListener.value(BinaryCounts.create(first, second, secondCount, context));
                    }

                    context = c;
                    contextCount = 0L;

                    first = x;
                    firstCount = 0L;

                    second = y;
                    secondCount = 0L;
                }
                else if (x != first) { //same context, different first.
                    if (firstCount != 0L && mUnaryListener != null) {
                        mUnaryListener.value(UnaryCounts.create(first, firstCount, context));
                    }
                    if (secondCount != 0L && mBinaryListener != null) {
                        mBinaryListener.value(BinaryCounts.create(first, second, secondCount, context));
                    }
                    first = x;
                    firstCount = 0L;

                    second = y;
                    secondCount = 0L;
                }
                else if (y != second) { //same context, same first, different second.
                    if (secondCount != 0L && mBinaryListener != null) {
                        mBinaryListener.value(BinaryCounts.create(first, second, secondCount, context));
                    }

                    second = y;
                    secondCount = 0L;
                }

                // The increment comes after any rollover, so this quad counts toward the runs it
                // starts.
                contextCount+=theIncrement;
                firstCount+=theIncrement;
                secondCount+=theIncrement;
            } catch (IndexException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void finish() {
            // Emits the last open run at each level, finishes each listener present, then resets
            // keys and counts to their starting zeros; for the example above it emits context 1
            // for c2, unary (a,1,c2) and binary (a,d,1,c2).
            try {
                if (mContextListener != null) {
                    if (contextCount != 0L) {
                        mContextListener.value(ContextCounts.create(contextCount, context));
                    }
                    mContextListener.finish();
                }
                if (mUnaryListener != null) {
                    if (firstCount != 0L) {
                        mUnaryListener.value(UnaryCounts.create(first, firstCount, context));
                    }
                    mUnaryListener.finish();
                }
                if (mBinaryListener != null) {
                    if (secondCount != 0L) {
                        mBinaryListener.value(BinaryCounts.create(first, second, secondCount, context));
                    }
                    mBinaryListener.finish();
                }

                contextCount = firstCount = secondCount = 0L;
                context = first = second = 0L;
            } catch (IndexException e) {
               throw new RuntimeException(e);
            }
        }
    }
}

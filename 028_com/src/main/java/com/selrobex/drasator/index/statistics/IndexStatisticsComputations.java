/*
 * Computes statistics by scanning the index: the number of entries in a non-ternary order, and
 * per-context triple counts held in a sketch. Each computation reports progress to a monitor and
 * polls a cancel flag after each entry. getMaxProgress gives the expected total so that the
 * monitor can scale. The result is kept in a field, so getResult returns what the last compute
 * produced.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.drasator.index.BackendCache;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.google.common.base.Preconditions;

import java.util.function.BooleanSupplier;

/**
 * Collection of statistics computations that require a scan of the index data.
 */
final class IndexStatisticsComputations {

    static IndexSize forIndexOrder(IndexOrder theOrder) {
        return new IndexSize(theOrder);
    }

    static StatisticsComputation<ContextStatistics> forContextIndex() {
        return new StatisticsComputation<ContextStatistics>() {

            private ContextStatistics mResult;

            @Override
            public ContextStatistics compute(IndexReader theReader, BooleanSupplier theCancel, ProgressMonitor theMonitor) {
                if (theReader.hasSingleContext()) {
                    // A single-context reader needs no scan, and its statistics are built directly
                    // from that context.
                    return mResult = new PrecomputedContextStatistics(theReader.getSingleContext());
                } else {
                    ApproximateLongMultiset aSketch = CountMedianMinSketch.createDefault();
                    long aSize = 0;
                    try (CloseableIterator<ContextCount> aContexts = IteratorBuilder.create(theReader, IndexOrder.C,
                                    IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled, new DummyCancellationPoint())
                            .contexts(ID.ALL_GRAPHS)
                            .iterator()) {
                        while (aContexts.hasNext()) {
                            ContextCount c = aContexts.next();
                            // Counts the entries returned by the context order, while the sketch
                            // below accumulates their triple counts.
                            aSize++;
                            aSketch.add(c.getContext(), c.getCount());
                            // Progress advances by triple counts, which is why the maximum
                            // progress below is the data size.
                            theMonitor.increment(c.getCount());
                            if (theCancel.getAsBoolean()) {
                                // On cancellation, the statistics built from the contexts read so
                                // far are returned and stored.
                                return mResult = new PrecomputedContextStatistics(aSketch, aSize);
                            }
                        }
                    }
                    return mResult = new PrecomputedContextStatistics(aSketch, aSize);
                }
            }

            @Override
            public long getMaxProgress(IndexReader theReader, long theDataSize) {
                return theDataSize;
            }

            @Override
            public ContextStatistics getResult() {
                return mResult;
            }
        };
    }

    static class IndexSize implements StatisticsComputation<Long> {

        private long mSize;
        private final IndexOrder mOrder;

        IndexSize(IndexOrder theOrder) {
            // Ternary orders are rejected when the computation is created, before any scan.
            Preconditions.checkArgument(!theOrder.isTernary());
            this.mOrder = theOrder;
        }

        @Override
        public Long compute(IndexReader theReader, BooleanSupplier theCancel, ProgressMonitor theMonitor) {
            // Counts are not requested because only the number of entries matters here.
            try(CloseableIterator<?> aIndexIter = IteratorBuilder.create(theReader, mOrder,
                            IteratorBuilder.CountsRequired.No, BackendCache.Disabled, new DummyCancellationPoint())
                    .contexts(ID.ALL_GRAPHS)
                    .iterator()) {
                long i = 0;
                while (aIndexIter.hasNext()) {
                    aIndexIter.next();
                    i++;
                    theMonitor.increment(1);
                    if (theCancel.getAsBoolean()) {
                        // A cancelled scan stores -1, so callers can tell it apart from a complete
                        // count, which is never negative.
                        return mSize = -1;
                    }
                }
                return mSize = i;
            }
        }

        @Override
        public long getMaxProgress(IndexReader theReader, long theDataSize) {
            if (mOrder == IndexOrder.C) {
                // number of contexts taken as 10% of the data size
                return theReader.hasSingleContext() ? 1 : (long) (theDataSize * .1);
            } else {
                return IndexSizeStatistics.getDefaultSize(mOrder, theDataSize);
            }
        }

        @Override
        public Long getResult() {
            // Before compute has run, this returns 0.
            return mSize;
        }

        IndexOrder getOrder() {
            return mOrder;
        }
    }
}

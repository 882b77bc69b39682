/*
 * Computes per-property domain and range statistics in two passes that run concurrently. One pass
 * reads property–subject count entries and the other reads property–object count entries. Each
 * pass groups consecutive entries by property and drives a handler through init, handle for each
 * entry, and finish for each property. Handler state is reused across properties and reset by
 * init. Both passes write into the same builder and advance the same progress monitor. Any failure
 * surfaces as an IndexException.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.BackendCache;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;

import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ComputePropertyStatistics {

    protected static final Logger LOGGER = LoggerFactory.getLogger(ComputePropertyStatistics.class);

    /**
     * Fraction of the reader's estimated size that sets the object-count threshold. For example,
     * an estimated size of 5,000,000 gives a threshold of 5,000 triples.
     */
    private static final double RARE_PREDICATE_THRESHOLD = 1e-3;

    /**
     * Contract used by the grouping loop: init before a property's first entry, handle once per
     * entry, and finish exactly once after the property's last entry.
     */
    interface PropertyStatisticsHandler {

        void init();

        void handle(long theProperty, BinaryCount theTuple);

        void finish(long theProperty);
    }

    /**
     * Counts the entries of a property and their total triple count, then reports the average
     * count per entry. For example, counts 2, 3 and 5 give domain 3 and average 10/3 ≈ 3.33.
     */
    private static class DomainHandler implements PropertyStatisticsHandler {

        private final BasePropertyStatisticsBuilder mBuilder;

        long mDomain = 0L;

        long mCardinality = 0L;

        DomainHandler(BasePropertyStatisticsBuilder theBuilder) {
            mBuilder = theBuilder;
        }

        @Override
        public void init() {
            mDomain = 0L;
            mCardinality = 0L;
        }

        @Override
        public void handle(long theProperty, BinaryCount theTuple) {
            ++mDomain;
            mCardinality += theTuple.getCount();
        }

        @Override
        public void finish(long theProperty) {
            // The grouping loop calls finish only after at least one handle, so mDomain is
            // non-zero here.
            mBuilder.setDomain(theProperty, mDomain, (1.0 * mCardinality) / mDomain);
        }
    }

    /**
     * Same bookkeeping as the domain handler, plus the sum of squared counts. For example, counts
     * 2 and 3 give range 2, average 2.5 and sum of squares 13.
     */
    private static class BaseRangeHandler implements PropertyStatisticsHandler {

        final BasePropertyStatisticsBuilder mBuilder;

        long mRange = 0L;

        long mCardinality = 0L;

        double mSumOfSquares = 0.0d;

        BaseRangeHandler(BasePropertyStatisticsBuilder theBuilder) {
            mBuilder = theBuilder;
        }

        @Override
        public void init() {
            mRange = 0L;
            mCardinality = 0L;
            mSumOfSquares = 0.0d;
        }

        @Override
        public void handle(long theProperty, BinaryCount theTuple) {
            ++mRange;
            mCardinality += theTuple.getCount();
            mSumOfSquares += Math.pow(theTuple.getCount(), 2);
        }

        @Override
        public void finish(long theProperty) {
            mBuilder.setRange(theProperty, mRange, (1.0 * mCardinality) / mRange, mSumOfSquares);
        }
    }

    /**
     * Also collects an approximate multiset of Y values, taken from the transformer and weighted
     * by triple count. The multiset is handed to the builder only for properties whose cardinality
     * exceeds mThreshold.
     */
    private static class ObjectCountsHandler extends BaseRangeHandler {

        /**
         * Number of triples of a property above which its object counts are kept
         */
        private final int mThreshold;

        private ApproximateLongMultiset mObjectCounts;

        private final BinaryTransformer mTransformer;

        ObjectCountsHandler(BasePropertyStatisticsBuilder theBuilder, BinaryTransformer theTransformer, int theThreshold) {
            super(theBuilder);
            mTransformer = theTransformer;
            mThreshold = theThreshold;
        }

        @Override
        public void init() {
            super.init();
            if (mObjectCounts == null) {
                // created lazily, and again after the previous counts were handed to the builder
                mObjectCounts = new SmallOptimizedMultiset<>(CountMedianMinSketch::createDefault, 128);
            }
        }

        @Override
        public void handle(long theProperty, BinaryCount theTuple) {
            super.handle(theProperty, theTuple);
            mObjectCounts.add(mTransformer.getY(theTuple), theTuple.getCount());
        }

        @Override
        public void finish(long theProperty) {
            ApproximateLongMultiset aCounts = null;
            // Strictly greater than the threshold. Because the threshold is an int cast of
            // estimatedSize × 1e-3, any estimated size below 1000 gives 0, so every property with
            // a positive count keeps its object counts.
            if (mCardinality > mThreshold) {
                aCounts = mObjectCounts;
                aCounts.finish();
                // After the handover the builder holds the multiset, so the field is cleared and
                // init allocates a fresh one for the next property. Properties below the threshold
                // instead reuse the cleared instance.
                mObjectCounts = null;
            }
            else {
                mObjectCounts.clear();
            }
            mBuilder.setRange(theProperty, mRange, (1.0 * mCardinality) / mRange, mSumOfSquares, aCounts);
        }
    }

    /**
     * Runs the domain and range passes in parallel on the Drasator executor and blocks until both
     * end. Any exception from either pass is wrapped in an IndexException.
     */
    public static void compute(BasePropertyStatisticsBuilder theBuilder, IndexReader theReader, BooleanSupplier theCancel, ProgressMonitor theMonitor)
            throws IndexException {
        try {
            ExecutionGroup.concurrent(DrasatorExecutor.get())
                    .add(() -> computeDomains(theBuilder, theReader, theCancel, theMonitor))
                    .add(() -> computeRanges(theBuilder, theReader, theCancel, theMonitor))
                    .executeAndWait();
        }
        catch (Exception e) {
            throw new IndexException(e);
        }
    }

    /**
     * Upper bound for progress: the default sizes for PS_NOC and PO_NOC, one increment per entry
     * in each pass.
     */
    static long getMaxProgress(IndexReader theReader) {
        long aSize = theReader.estimatedSize();
        return IndexSizeStatistics.getDefaultSize(IndexOrder.PS_NOC, aSize) + IndexSizeStatistics.getDefaultSize(IndexOrder.PO_NOC, aSize);
    }

    private static Void computeDomains(BasePropertyStatisticsBuilder theBuilder, IndexReader theReader, BooleanSupplier theCancel, ProgressMonitor theMonitor) {
        // With POSC available, the pass reads PS_NOC across all graphs; otherwise it reads PS
        // restricted to context -1. Either way the entries are decoded with the PS_NOC
        // transformer.
        CloseableIterator<BinaryCount> aIndexIterator = theReader.getOrders().contains(IndexOrder.POSC)
                ? IteratorBuilder.create(theReader, IndexOrder.PS_NOC, IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled, new DummyCancellationPoint())
                        .contexts(ID.ALL_GRAPHS)
                        .iterator()
                : IteratorBuilder.create(theReader, IndexOrder.PS, IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled, new DummyCancellationPoint())
                        .context(-1)
                        .iterator();
        return compute(aIndexIterator,
                BinaryTransformers.getTransformer(IndexOrder.PS_NOC),
                new DomainHandler(theBuilder),
                theCancel,
                theMonitor);
    }

    private static Void computeRanges(BasePropertyStatisticsBuilder theBuilder, IndexReader theReader, BooleanSupplier theCancel, ProgressMonitor theMonitor) {
        // Plain range handling is chosen when a POC order exists, or a PO order exists and the
        // reader has a single context. In every other case the handler also collects object
        // counts.
        boolean aBasicStats = theReader.getOrders().contains(IndexOrder.POC)
                || (theReader.getOrders().contains(IndexOrder.PO) && theReader.hasSingleContext());
        BinaryTransformer aTransformer = BinaryTransformers.getTransformer(IndexOrder.PO_NOC);

        // The PSOC order decides the source: PO_NOC across all graphs when PSOC is present,
        // otherwise PO restricted to context -1.
        CloseableIterator<BinaryCount> aIndexIterator = theReader.getOrders().contains(IndexOrder.PSOC)
                ? IteratorBuilder.create(theReader, IndexOrder.PO_NOC, IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled, new DummyCancellationPoint())
                        .contexts(ID.ALL_GRAPHS)
                        .iterator()
                :
                IteratorBuilder.create(theReader, IndexOrder.PO, IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled, new DummyCancellationPoint())
                        .context(-1)
                        .iterator();
        return compute(aIndexIterator,
                aTransformer,
                aBasicStats
                        ? new BaseRangeHandler(theBuilder)
                        : new ObjectCountsHandler(theBuilder, aTransformer, (int) (theReader.estimatedSize() * RARE_PREDICATE_THRESHOLD)),
                theCancel, theMonitor);
    }

    /**
     * Grouping loop over entries that must be sorted ascending by property. A new group starts
     * only when the property value increases. For example, (P1,a,2), (P1,b,3), (P2,c,1) gives
     * init, handle, handle, then finish(P1) with two entries, then init, handle, and finish(P2)
     * once the iterator is exhausted.
     */
    private static Void compute(CloseableIterator<BinaryCount> theIndexIterator,
                                BinaryTransformer theTransformer,
                                PropertyStatisticsHandler theHandler,
                                BooleanSupplier theCancel,
                                ProgressMonitor theMonitor) {
        long aProperty;
        BinaryCount aCount;
        // -1 marks "no property seen yet", which relies on property IDs being non-negative.
        long aCurrProperty = -1;

        theHandler.init();

        try {
            do {
                if (theIndexIterator.hasNext()) {
                    aCount = theIndexIterator.next();
                    aProperty = theTransformer.getX(aCount);
                    if (aCurrProperty < 0) {
                        aCurrProperty = aProperty;
                    }
                    else if (aProperty > aCurrProperty) {
                        // The previous property must be finished before init resets the shared
                        // handler state; reversing the order would report zeroed counts.
                        theHandler.finish(aCurrProperty);
                        aCurrProperty = aProperty;
                        theHandler.init();
                    }
                    theHandler.handle(aProperty, aCount);
                    theMonitor.increment(1);
                }
                else {
                    // For an empty iterator no property was started, so finish is skipped and
                    // nothing reaches the builder.
                    if (aCurrProperty >= 0) {
                        theHandler.finish(aCurrProperty);
                    }
                    return null;
                }
            } while (!theCancel.getAsBoolean());

            // Reached on cancellation. The property in progress is never finished, so its
            // statistics are not set.
            return null;
        }
        finally {
            // The iterator is closed on every exit path, including exceptions thrown by a handler.
            theIndexIterator.close();
        }
    }
}

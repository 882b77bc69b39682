/*
 * Fills a PropertyStatistics.Builder with per-property domain, range and chain statistics. The
 * three computations run as concurrent tasks on the shared executor, and the call waits for all of
 * them. The domain and range tasks each choose a counting iterator and hand it to the common
 * compute loop. That loop groups consecutive tuples by property and drives a handler through init,
 * one handle call per tuple, and finish at each property boundary. Handlers keep running totals
 * for the current property in fields that init resets. getMaxProgress adds the estimated sizes of
 * the two scanned orders to the chain statistics work, in line with the one-per-tuple monitor
 * increments.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.ProgressMonitor;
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

/**
 * This class computes statistics about the properties in the database. This includes the cardinality, the domain and range statistics,
 * the subject/object relationships between properties, etc.
 * <p>
 *
 */
class ComputePropertyStatistics {

	/* ------------------------------------------------------------
	 * constants
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(ComputePropertyStatistics.class);

    /**
     * Rare predicates are those which occur less than this fraction of the data
     */
    private static final double RARE_PREDICATE_THRESHOLD = 0.001;

    /**
     * All three tasks write into the same builder, and their completion is awaited before this
     * method returns.
     */
    public static void compute(final PropertyStatistics.Builder theBuilder, final IndexReader theReader,
                               final BooleanSupplier theCancel, final ProgressMonitor theMonitor) throws IndexException {
        try {
            ExecutionGroup.concurrent(DrasatorExecutor.get())
                    .add(() -> computeDomains(theBuilder, theReader, theCancel, theMonitor))
                    .add(() -> computeRanges(theBuilder, theReader, theCancel, theMonitor))
                    .add(() -> computeChainStatistics(theBuilder, theReader, theCancel, theMonitor))
                    .executeAndWait();
        }
        catch (Exception e) {
            // Any failure, including one thrown by a task or by the wait, reaches the caller as an
            // IndexException.
            throw new IndexException(e);
        }
    }


    /**
     * Returns Void so it can be submitted as a value-returning task. The result reaches the
     * builder through the setChainStatistics callback.
     */
    private static Void computeChainStatistics(final PropertyStatistics.Builder theBuilder,
                                               final IndexReader theReader,
                                               final BooleanSupplier theCancel,
                                               final ProgressMonitor theMonitor) {
        new ChainStatisticsBuilder(theReader, theBuilder::setChainStatistics)
                .basic()
                .monitor(theMonitor)
                .compute(theCancel);

		return null;
	}

    /**
     * Get the max amount of work for the computations (approximately!)
     *
     * @param theReader
     * @return
     */
    static long getMaxProgress(IndexReader theReader) {
        // The reader size is estimated once and reused for both order estimates.
        long aSize = theReader.estimatedSize();
        return IndexSizeStatistics.getDefaultSize(IndexOrder.PS_NOC, aSize)
            + IndexSizeStatistics.getDefaultSize(IndexOrder.PO_NOC, aSize)
            + new ChainStatisticsBuilder(theReader, null).getMaxProgress();
    }

    /**
     * Domain handler: each tuple counts once toward the domain and adds its count to the
     * cardinality. For example, tuples with counts 2 and 4 give domain 2, cardinality 6 and
     * average 3.0.
     */
    private static class DomainHandler implements PropertyStatisticsHandler {

        private final PropertyStatistics.Builder mBuilder;

        // domain of the current predicate
        long mDomain = 0;

        // raw cardinality of the current predicate
        long mCardinality = 0;

        DomainHandler(PropertyStatistics.Builder theBuilder){
            mBuilder = theBuilder;
        }

        @Override
        public void init() {
            mDomain = 0;
            mCardinality = 0;
        }

        @Override
        public void handle(final long theProperty, final BinaryCount theTuple) {
            mDomain++;
            mCardinality += theTuple.getCount();
        }

        @Override
        public void finish(final long theProperty) {
            // The 1.0 factor forces floating division. mDomain is at least 1 here, because compute
            // calls finish only for a property that has already been handled.
            mBuilder.setDomain(theProperty, mDomain, 1.0 * mCardinality / mDomain);
        }
    }

    /**
     * Range handler: counts tuples, sums their counts and sums the squared counts. For example,
     * counts 1 and 3 give range 2, cardinality 4, average 2.0 and sum of squares 10.
     */
    private static class BaseRangeHandler implements PropertyStatisticsHandler {

        final PropertyStatistics.Builder mBuilder;

        // range of the current predicate
        long mRange = 0;

        // raw cardinality of the current predicate (IndexOrder.PO)
        long mCardinality = 0;

        // sum of squares of the number of occurrences of each object
        double mSumOfSquares = 0;

        BaseRangeHandler(final PropertyStatistics.Builder theBuilder) {
            mBuilder = theBuilder;
        }

        @Override
        public void init() {
            mRange = 0;
            mCardinality = 0;
            mSumOfSquares = 0;
        }

        @Override
        public void handle(final long theProperty, final BinaryCount theTuple) {
            mRange++;
            mCardinality += theTuple.getCount();
            mSumOfSquares += Math.pow(theTuple.getCount(), 2);
        }

        @Override
        public void finish(final long theProperty) {
            mBuilder.setRange(theProperty, mRange, 1.0 * mCardinality / mRange, mSumOfSquares);
        }
    }

    /**
     * Extends the range handler with an approximate multiset of counts keyed by each tuple's
     * second value. The multiset is passed to the builder only for properties whose cardinality
     * exceeds the threshold.
     */
    private static class ObjectCountsHandler extends BaseRangeHandler {


        private final int mThreshold;

        // approximate counts of the objects of the current property
        private ApproximateLongMultiset mObjectCounts;
        private final BinaryTransformer mTransformer;


        ObjectCountsHandler(final PropertyStatistics.Builder theBuilder,
                            final BinaryTransformer theTransformer,
                            final int theThreshold) {
            super(theBuilder);
            mTransformer = theTransformer;
            mThreshold = theThreshold;

        }

        @Override
        public void init() {
            super.init();
            // The sketch is created lazily and reused across properties. A new one is made only
            // after finish has handed the previous one to the builder.
            if (mObjectCounts == null) {
                mObjectCounts = CountMedianMinSketch.createDefault();
            }
        }

        @Override
        public void handle(final long theProperty, final BinaryCount theTuple) {
            super.handle(theProperty, theTuple);

            // The transformer extracts the non-property value of the tuple, which is used as the
            // multiset key.
            mObjectCounts.add(mTransformer.getY(theTuple), theTuple.getCount());

        }

        @Override
        public void finish(final long theProperty) {
            ApproximateLongMultiset aCounts = null;
            // save the object counts only for property with large enough cardinality
            if (mCardinality > mThreshold) {
                aCounts = mObjectCounts;
                aCounts.finish();
                // Ownership moves to the builder. Clearing the field makes the next init create a
                // new sketch, so the stored one is not changed by later properties.
                mObjectCounts = null;
            }
            else {
                // For a small property the sketch is emptied and reused, and null counts are
                // passed on.
                mObjectCounts.clear();
            }
            mBuilder.setRange(theProperty, mRange, 1.0 * mCardinality / mRange, mSumOfSquares, aCounts);
        }
    }

	private static Void computeDomains(final PropertyStatistics.Builder theBuilder,
	                                   final IndexReader theReader,
							           final BooleanSupplier theCancel,
							           final ProgressMonitor theMonitor
								    ) {


        // Closed by compute's finally block, not here.
        final CloseableIterator<BinaryCount> aIndexIterator;
        // use context-blind index if possible
        if (theReader.getOrders().contains(IndexOrder.POSC)) {
           // With the POSC order present, the context-blind PS_NOC order is scanned over all
           // graphs. Otherwise the PS order is scanned with context -1.
           aIndexIterator = IteratorBuilder.create(theReader, IndexOrder.PS_NOC, IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled)
                                           .contexts(ID.ALL_GRAPHS)
                                           .iterator();

        }
        else {
            aIndexIterator = IteratorBuilder.create(theReader, IndexOrder.PS, IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled)
                                            .context(-1L)
                                            .iterator();
        }

        // The PS_NOC transformer reads the property from tuples coming from either branch.
        final BinaryTransformer aTransformer = BinaryTransformers.getTransformer(IndexOrder.PS_NOC);

        final DomainHandler aDomainHandler = new DomainHandler(theBuilder);

        return compute(aIndexIterator, aTransformer, aDomainHandler, theCancel, theMonitor);

    }

    private static Void computeRanges(final PropertyStatistics.Builder theBuilder,
                                      final IndexReader theReader,
                                      final BooleanSupplier theCancel,
                                      final ProgressMonitor theMonitor) {

        // with a PO counting index only the basic range statistics are kept, without object count sketches
        final boolean aBasicStats = (theReader.getOrders().contains(IndexOrder.POC)
            || (theReader.getOrders().contains(IndexOrder.PO)
                && theReader.hasSingleContext()));

        // Same selection pattern as computeDomains: PO_NOC over all graphs when PSOC is present,
        // otherwise PO with context -1.
        final CloseableIterator<BinaryCount> aIndexIterator;
        // use context-blind index if possible
        if (theReader.getOrders().contains(IndexOrder.PSOC)) {
            aIndexIterator = IteratorBuilder.create(theReader, IndexOrder.PO_NOC, IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled)
                                            .contexts(ID.ALL_GRAPHS)
                                            .iterator();

        }
        else {
            aIndexIterator = IteratorBuilder.create(theReader, IndexOrder.PO, IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled)
                                            .context(-1L)
                                            .iterator();
        }

        final BinaryTransformer aTransformer = BinaryTransformers.getTransformer(IndexOrder.PO_NOC);


        // With basic statistics no sketches are built. Otherwise properties above the
        // rare-predicate share of the estimated size also keep approximate per-value counts.
        final PropertyStatisticsHandler aHandler = aBasicStats
                        ? new BaseRangeHandler(theBuilder)
                        : new ObjectCountsHandler(theBuilder, aTransformer, (int) (theReader.estimatedSize() * RARE_PREDICATE_THRESHOLD));

        return compute(aIndexIterator, aTransformer, aHandler, theCancel, theMonitor);

    }

	/**
	 * Compute statistics about properties incl. Domain and Range.
     *
	 */
    private static Void compute(final CloseableIterator<BinaryCount> theIndexIterator,
                                              final BinaryTransformer theTransformer,
                                              final PropertyStatisticsHandler theHandler,
                                              final BooleanSupplier theCancel,
                                              final ProgressMonitor theMonitor
                               ) {

		// -1 marks that no property has been seen yet. Real property ids are assumed to be
		// positive, since the end-of-input check tests for a value above 0.
		long aCurrProperty = -1;
        theHandler.init();
        try {
            // for each property in the index
            do {
                // Reaching the end of the input is the only path that finishes the last property.
                // An empty iterator returns without calling finish.
                if (!theIndexIterator.hasNext()) {
                    // we need to finish the last chunk
                    if (aCurrProperty > 0) {
                        theHandler.finish(aCurrProperty);
                    }
                    return null;
                }

                // get the next triple
                BinaryCount aCount = theIndexIterator.next();
                final long aProperty = theTransformer.getX(aCount);

                // if the current property is not the initialization value
                if (aCurrProperty < 0) {
                    aCurrProperty = aProperty;
                }
                // if the current property is different from the previous property
                else if (aProperty > aCurrProperty) {
                    theHandler.finish(aCurrProperty);

                    aCurrProperty = aProperty;

                    theHandler.init();
                }

                theHandler.handle(aProperty, aCount);

                // The cancel check follows each tuple. On cancel the loop exits without calling
                // finish for the current property, so its statistics are not recorded.
                theMonitor.increment(1);
            } while (!theCancel.getAsBoolean());
        } finally {
            // Runs both after the early return at end of input and after a cancelled exit.
            theIndexIterator.close();
        }
        return null;
	}

    /**
     * Contract used by compute: init before the first tuple of each property, handle for each of
     * that property's tuples, then finish once with the property id.
     */
    interface PropertyStatisticsHandler {

        void init();

        void handle(long theProperty, BinaryCount theTuple);

        void finish(long theProperty);

    }
}

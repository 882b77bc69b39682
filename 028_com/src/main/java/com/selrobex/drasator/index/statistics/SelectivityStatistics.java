package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.AutoDisposable;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.mvcc.MvccIndexConnection;
import com.selrobex.drasator.index.mvcc.TransactionalIndexConnection;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.PlanNode;

import java.io.Closeable;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * <p>
 *     Interface to hold all the statistics to estimate selectivity of a subset of query patterns.
 * </p>
 */
public interface SelectivityStatistics extends Closeable, AutoDisposable {

    /**
     * Loads selectivity statistics of a concrete type for a particular index, optionally rebuilding it on error.
     */
    interface Loader extends AutoCloseable {

        /**
         * These name the boolean flag passed to load.
         */
        boolean REBUILD_ON_ERROR = true;
        boolean DO_NOT_REBUILD_ON_ERROR = false;

        /**
         * By default, statistics are rebuilt when loading fails.
         */
        default SelectivityStatistics load(MvccIndexConnection<?> theConnection, Metadata theIndexOptions) throws IndexException {
            return load(theConnection, theIndexOptions, REBUILD_ON_ERROR);
        }

        SelectivityStatistics load(MvccIndexConnection<?> theConnection, Metadata theIndexOptions,
                                   boolean theRebuildOnError) throws IndexException;

        @Override
        void close();
    }

    /**
     * Builds selectivity statistics of a concrete type for an underlying index
     */
    interface Builder {

        /**
         * Never requests cancellation, so the build runs to completion.
         */
        BooleanSupplier NOT_CANCELLABLE = () -> false;

        /**
         * Build new selectivity statistics of the particular type.
         *
         * @param theConnection transactional index connection
         * @param theExisting   currently existing statistics (expected to be already opened)
         * @param theOnUpdate   consumed will be notified when sensitive statistics need to be updated
         * @param theOnSuccess  consumer will be called on a newly created statistics
         * @param theOnError    consumer will be called with exception
         * @param theCancel     when this function returns true, builder job has to be cancelled
         * @param theIndexOptions metadata object with defaults and user-specified index options
         */
        SelectivityStatistics build(TransactionalIndexConnection theConnection, SelectivityStatistics theExisting,
                                    Consumer<StatisticsUpdateEvent> theOnUpdate, Consumer<SelectivityStatistics> theOnSuccess,
                                    Consumer<Throwable> theOnError, BooleanSupplier theCancel,
                                    Metadata theIndexOptions) throws IndexException;

        /**
         * Same as the full build method, but cannot be cancelled.
         */
        default SelectivityStatistics build(TransactionalIndexConnection theConnection, SelectivityStatistics theExisting,
                                    Consumer<StatisticsUpdateEvent> theOnUpdate, Consumer<SelectivityStatistics> theOnSuccess,
                                    Consumer<Throwable> theOnError, Metadata theIndexOptions) throws IndexException {
            return build(theConnection, theExisting, theOnUpdate, theOnSuccess, theOnError, NOT_CANCELLABLE, theIndexOptions);
        }
    }

    /**
     * A factory that combines both selectivity statistics loaders and builders
     */
    interface Factory {

        Loader loader();

        Builder builder();
    }

    /**
     * An empty factory
     */
    Factory EMPTY_FACTORY = new Factory() {
        // Every loader from this factory returns EMPTY, whatever the connection, options or
        // rebuild flag.
        @Override
        public Loader loader() {
            return new Loader() {
                @Override
                public SelectivityStatistics load(MvccIndexConnection<?> theConnection, Metadata theIndexOptions,
                                                  boolean theRebuildOnError) {
                    return EMPTY;
                }

                @Override
                public void close() {
                    // do nothing
                }
            };
        }

        @Override
        public Builder builder() {
            // Returns EMPTY right away and ignores all callbacks, so theOnSuccess and theOnError
            // are never invoked.
            return (theConnection, theExisting, theOnFirstUpdate, theOnSuccess, theOnError, theCancel, theIndexOptions) -> EMPTY;
        }
    };

    /**
     * A shared instance with no state. All estimates are unknown, and every sub-statistic is its
     * own empty variant.
     */
    SelectivityStatistics EMPTY = new SelectivityStatistics() {

        @Override
        public Cardinality getCardinality(Iterable<? extends PlanNode> theOperators, IndexReader theReader) {
            return Cardinality.UNKNOWN;
        }

        @Override
        public UpdateableEstimationCache<EstimationKeys.KeyWithDataset> getEstimationCache() {
            return UpdateableEstimationCache.dummy();
        }

        @Override
        public TriplePatternStatistics getTriplePatternStatistics() {
            return TriplePatternStatistics.empty();
        }

        @Override
        public IndexSizeStatistics getIndexSizeStatistics() {
            return IndexSizeStatistics.empty();
        }

        @Override
        public PropertyStatistics getPropertyStatistics() {
            return PropertyStatistics.empty();
        }

        @Override
        public ObjectStatistics getObjectStatistics() {
            return ObjectStatistics.empty();
        }

        // There is no reference counting: acquire returns this same object, release does nothing,
        // and the count stays at 0.
        @Override
        public SelectivityStatistics acquire() {
            return this;
        }

        @Override
        public void release() {
            // do nothing, it's empty
        }

        @Override
        public int getRefCount() {
            return 0;
        }

        @Override
        public void close()  {
            // do nothing
        }

        // Closing or disposing does nothing, so this instance stays usable after either call.
        @Override
        public void dispose() {
            // do nothing
        }
    };

    /**
     * See {@link IndexStatistics#getCardinality(Iterable, IndexReader)}
     * @param theOperators a list of operators
     * @param theReader an index reader
     * @return a cumulative estimation for the operators calculated on observed statistics and dataset
     */
    Cardinality getCardinality(Iterable<? extends PlanNode> theOperators, IndexReader theReader);

    /**
     * A sub-part of statistics necessary to estimate the cardinality of a triple pattern
     */
    TriplePatternStatistics getTriplePatternStatistics();

    /**
     * Index size statistic. See {@link IndexStatistics#estimatedSize()}
     */
    IndexSizeStatistics getIndexSizeStatistics();

    /**
     * A sub-part of index statistics, relevant for specified property. See {@link IndexStatistics#getPropertyStatistics()}
     */
    PropertyStatistics getPropertyStatistics();

    /**
     * A sub-part of index statistics, relevant for specified object. See {@link IndexStatistics#getObjectStatistics()}
     */
    ObjectStatistics getObjectStatistics();

    /**
     * {@link EstimationCache} which also allows updating cached estimations
     */
    UpdateableEstimationCache<EstimationKeys.KeyWithDataset> getEstimationCache();

    /**
     * Always returns the shared EMPTY instance.
     */
    static SelectivityStatistics empty() {
        return EMPTY;
    }
}

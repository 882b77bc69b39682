package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.AutoDisposable;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.PlanNode;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Provides the statistics which estimate the cardinality of the query plans
 * based on the precomputed statistics.
 */
public interface SelectivityStatistics extends Persistable, Closeable, AutoDisposable {
    /**
     * Builds the cardinality of the specific plan based on the statistics built.
     *
     * @param theOperators operators for which the estimation is computed.
     * @param theReader    reader on which the cardinality estimations are performed.
     * @return Estimated cardinality.
     */
    Cardinality getCardinality(Iterable<? extends PlanNode> theOperators, IndexReader theReader);

    /**
     * Statistics for estimating triple patterns.
     *
     * @return triple pattern statistics.
     */
    TriplePatternStatistics getTriplePatternStatistics();

    /**
     * Statistics about the sizes of the indices
     *
     * @return statistics about the physical data sizes.
     */
    IndexSizeStatistics getIndexSizeStatistics();

    /**
     * Statistics related to the properties.
     *
     * @return property statistics of the index.
     */
    PropertyStatistics getPropertyStatistics();

    /**
     * Object statistics
     *
     * @return statistics about all of the data objects.
     */
    ObjectStatistics getObjectStatistics();

    /**
     * Updateable cache for the estimations.
     *
     * @return cache of the estimations.
     */
    UpdateableEstimationCache<EstimationKeys.KeyWithDataset> getEstimationCache();
    
   

    /**
     * Empty statistics, which always estimates cardinality to be unknown.
     *
     * @return default empty statistics, which always estimates cardinality to be unknown.
     */
    static SelectivityStatistics empty() {
        // These statistics hold no state and need no cleanup. Every part they return is an empty
        // placeholder.
        return new SelectivityStatistics() {
            @Override
            public Cardinality getCardinality(Iterable<? extends PlanNode> theOperators, IndexReader theReader) {
                // The same unknown cardinality is returned for every plan, whatever the operators
                // or reader.
                return Cardinality.UNKNOWN;
            }

            @Override
            public UpdateableEstimationCache<EstimationKeys.KeyWithDataset> getEstimationCache() {
                // A dummy cache is returned instead of one that keeps estimations.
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

            @Override
            public SelectivityStatistics acquire() {
                // The same instance is returned, with no reference counting. release does nothing,
                // and getRefCount stays 0.
                return this;
            }

            @Override
            public void release() {

            }

            @Override
            public int getRefCount() {
                // This stays 0 however many times acquire is called.
                return 0;
            }

            @Override
            public void close() throws IOException {
                //nothing
            }

            @Override
            public void dispose() {
                //nothing
            }

            // Nothing is written. read consumes nothing in the same way, so the pair stays in
            // step.
            @Override
            public void write(ByteWriter theWriter) throws IOException {
                //nothing
            }

            @Override
            public void read(ByteReader theReader) throws IOException {
                //nothing
            }
        };
    }

    /**
     * Loader of the statistics
     */
    interface Loader extends AutoCloseable {
        /**
         * This is a named value for passing false as the rebuild flag to load.
         */
        boolean DO_NOT_REBUILD_ON_ERROR = false;

        /**
         * Loads selectivity statistics.
         *
         * @param theReader       index reader from which the statistics are extracted.
         * @param theName         name.
         * @param theIndexOptions index options.
         * @return extracted statistics (should rebuild if needed!).
         */

        default SelectivityStatistics load(IndexReader theReader, String theName, Metadata theIndexOptions) throws IndexException {
            // The three-argument form always asks for a rebuild on error.
            return load(theReader, theName, theIndexOptions, true);
        }
        /**
         * Loads selectivity statistics.
         *
         * @param theReader       index reader from which the statistics are extracted.
         * @param theName         name.
         * @param theIndexOptions index options.
         * @param theRebuildOnError true if statistics should be rebuilt when failure occurs. otherwise empty statistics are returned.
         * @return extracted statistics (should rebuild if needed!).
         */
        SelectivityStatistics load(IndexReader theReader, String theName, Metadata theIndexOptions, boolean theRebuildOnError) throws IndexException;

        /**
         * close is redeclared without checked exceptions, narrowing AutoCloseable.close.
         */
        @Override
        void close();
    }

    /**
     * Builder of the statistics
     */
    interface Builder {
        /**
         * Predicate which is by default not cancellable.
         */
        BooleanSupplier NOT_CANCELLABLE = () -> false;

        /**
         * Builds the statistics.
         *
         * @param theReader       index reader based on which the statistics are computed.
         * @param theName         name.
         * @param theCancel       predicate which if true - the statistics computation gets cancelled.
         * @param theIndexOptions index options.
         * @return precomputed selectivity statistics.
         */
        SelectivityStatistics build(IndexReader theReader, String theName, BooleanSupplier theCancel, Metadata theIndexOptions) throws IndexException;

        /**
         * Builds the statistics.
         *
         * @param theReader       index reader based on which the statistics are computed.
         * @param theName         name.
         * @param theIndexOptions index options.
         * @return precomputed selectivity statistics.
         */
        default SelectivityStatistics build(IndexReader theReader, String theName, Metadata theIndexOptions) throws IndexException {
            // This overload can never be cancelled, because NOT_CANCELLABLE always returns false.
            return build(theReader, theName, NOT_CANCELLABLE, theIndexOptions);
        }
    }

    /**
     * Factory for the builders
     */
    interface Factory {
        /**
         * Obtains the loader for the selectivity statistics
         *
         * @return loader of the selectivity statistics.
         */
        Loader loader();

        /**
         * Obtains the builder for the selectivity statistics
         *
         * @return builder for the selectivity statistics.
         */
        Builder builder();
    }
}

/*
 * Keeps selectivity statistics entirely in memory, with characteristic sets held in a
 * MemCharacteristicSets trie. Its factory's loader reads nothing from the index connection, so
 * each load returns a new empty instance. Its builder creates a fresh instance and runs the
 * inherited concurrent build over the connection's reader, passing that instance both to the
 * callbacks and, through aStats::getCharacteristicSets, as the source of the characteristic sets
 * the build works on.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.Persistable;
import com.selrobex.drasator.index.mvcc.MvccIndexConnection;
import com.selrobex.drasator.index.mvcc.TransactionalIndexConnection;
import com.selrobex.drasator.metadata.Metadata;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class MemCharacteristicSetStatistics<T extends CharacteristicSets<LeanCharacteristicSet> & Persistable> extends AbstractCharacteristicSetStatistics<LeanCharacteristicSet, T> {

    /**
     * Starts every component empty: a new characteristic-set container from the factory, zeroed
     * object cardinalities, and empty property, triple-pattern and index-size statistics.
     */
    private MemCharacteristicSetStatistics(Supplier<T> theStatisticsFactory, Metadata theMetadata) {
        super(theMetadata);

        setCharacteristicSets(theStatisticsFactory.get());
        setPropertyStatistics(MemPropertyStatistics.empty());
        setObjectStatistics(new ObjectStatistics(0.0, 0.0));
        setTriplePatternStatistics(TriplePatternStatistics.empty());
        setIndexSizeStatistics(IndexSizeStatistics.empty());
    }

    /**
     * Holds no external resources, so closing does nothing.
     */
    @Override
    public void close() {
        // Nothing
    }

    public static class Factory implements SelectivityStatistics.Factory {

        @Override
        public SelectivityStatistics.Loader loader() {
            return new SelectivityStatistics.Loader() {
                // The connection and the rebuild flag are unused, and the returned statistics
                // always start empty.
                @Override
                public SelectivityStatistics load(MvccIndexConnection<?> theConnection, Metadata theIndexOptions, boolean theRebuildOnError) {
                    return new MemCharacteristicSetStatistics<>(MemCharacteristicSets::new, theIndexOptions);
                }

                @Override
                public void close() {
                    // Nothing
                }
            };
        }

        @Override
        public SelectivityStatistics.Builder builder() {
            return new ConcurrentCharacteristicSetStatisticsBuilder<LeanCharacteristicSet, MemCharacteristicSets>() {

                // Each build computes lean characteristic sets, with the given threshold passed
                // straight to LeanCharacteristicSetsBuilder.
                @Override
                protected CharacteristicSetsBuilder<LeanCharacteristicSet> getCharacteristicSetsComputation(final int theThreshold) {
                    return new LeanCharacteristicSetsBuilder(theThreshold);
                }

                @Override
                public SelectivityStatistics build(TransactionalIndexConnection theConnection, SelectivityStatistics theExisting, Consumer<StatisticsUpdateEvent> theOnUpdate, Consumer<SelectivityStatistics> theOnSuccess, Consumer<Throwable> theOnError, BooleanSupplier theCancel, Metadata theIndexOptions) {
                    // Any exception while starting or running the build is logged as a warning and
                    // answered with a fresh empty instance. Callers therefore get a usable object
                    // instead of the exception, and the partly filled instance is dropped.
                    try {
                        MemCharacteristicSetStatistics<MemCharacteristicSets> aStats = new MemCharacteristicSetStatistics<>(MemCharacteristicSets::new, theIndexOptions);
                        build(theConnection.getReader(), theIndexOptions,
                                createCallbacks(aStats, theOnUpdate, theOnSuccess, theOnError),
                                aStats::getCharacteristicSets,
                                theCancel);
                        return aStats;
                    }
                    catch (Exception e) {
                        LOGGER.warn("Error computing the selectivity statistics", e);
                        return new MemCharacteristicSetStatistics<>(MemCharacteristicSets::new, theIndexOptions);
                    }
                }

                // Bundles the target statistics with the caller's update, success and error
                // handlers into one callback object for the build.
                private StatisticsBuildCallbacks<LeanCharacteristicSet, MemCharacteristicSets> createCallbacks(MemCharacteristicSetStatistics<MemCharacteristicSets> theStatistics, Consumer<StatisticsUpdateEvent> theOnUpdate, Consumer<SelectivityStatistics> theOnSuccess, Consumer<Throwable> theOnError) {
                    return new SetStatisticsCallbacks<>(theStatistics, theOnUpdate, theOnSuccess, theOnError);
                }
            };
        }
    }
}

/*
 * Holds selectivity statistics whose only real content is an in-memory set of characteristic sets.
 * Every other statistic is fixed to an empty or zero placeholder. The nested factory supplies a
 * loader and a builder. The loader always returns a fresh, empty instance. The builder fills a new
 * instance from the characteristic sets it computes, and it falls back to an empty instance if the
 * computation throws.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.util.Collection;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Statistics based on the characteristic sets which are stored in-memory.
 *
 * @param <T> type of the characteristic sets used for the statistics.
 */
public final class MemCharacteristicSetStatistics<T extends CharacteristicSets<LeanCharacteristicSet> & Persistable> extends AbstractCharacteristicSetStatistics<LeanCharacteristicSet, T> {
    /**
     * Constructor for the statistics based on the characteristic sets
     * @param theStatisticsFactory function returning the characteristic sets instance.
     * @param theMetadata index options.
     */
    private MemCharacteristicSetStatistics(Supplier<T> theStatisticsFactory, Metadata theMetadata) {
        // The base class must be set up first, because the setters below store into its state.
        super(theMetadata);
        // The supplier is called once per instance, so each statistics object gets its own
        // characteristic sets container.
        setCharacteristicSets(theStatisticsFactory.get());

        //we do not currently support property, object and pattern statistics.
        setPropertyStatistics(MemPropertyStatistics.empty());
        // Object statistics are fixed at zero and are never recomputed here.
        setObjectStatistics(new ObjectStatistics(0.0, 0.0));
        setTriplePatternStatistics(TriplePatternStatistics.empty());
        setIndexSizeStatistics(IndexSizeStatistics.empty());
    }

    @Override
    public void close() {
        //no-op
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        // The base state goes first and the characteristic sets follow; read must consume the
        // stream in exactly this order.
        super.write(theWriter);
        getCharacteristicSets().write(theWriter);
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        // Mirrors write: the base state comes first, then the characteristic sets.
        super.read(theReader);
        getCharacteristicSets().read(theReader);
    }

    /**
     * Characteristic set based statistics factory.
     */
    public static class Factory implements SelectivityStatistics.Factory {
        @Override
        public SelectivityStatistics.Loader loader() {
            return new SelectivityStatistics.Loader() {
                @Override
                public SelectivityStatistics load(IndexReader theReader, String theName, Metadata theIndexOptions, boolean theRebuildOnError) {
                    // The reader, name and rebuild flag are not used. Each call returns new, empty
                    // statistics, and nothing is read from the index.
                    return new MemCharacteristicSetStatistics<>(MemCharacteristicSets::new, theIndexOptions);
                }

                @Override
                public void close() {
                    //no-op
                }
            };
        }

        @Override
        public SelectivityStatistics.Builder builder() {
            return new ConcurrentCharacteristicSetStatisticsBuilder<LeanCharacteristicSet, MemCharacteristicSetStatistics<MemCharacteristicSets>>() {
                @Override
                protected CharacteristicSetsBuilder<LeanCharacteristicSet> getCharacteristicSetsComputation(int theThreshold) {
                    // The threshold is passed through unchanged to the lean characteristic sets
                    // computation.
                    return new LeanCharacteristicSetsBuilder(theThreshold);
                }

                @Override
                protected void setCharacteristicSetsResults(MemCharacteristicSetStatistics<MemCharacteristicSets> theStatistics, Collection<LeanCharacteristicSet> theCharacteristicSets) throws IOException {
                    MemCharacteristicSets aMemBasedCharSets = theStatistics.getCharacteristicSets();
                    // Each computed set is added to the in-memory container owned by the
                    // statistics being built.
                    theCharacteristicSets.forEach(aMemBasedCharSets::add);
                }

                @Override
                public SelectivityStatistics build(IndexReader theReader, String theName, BooleanSupplier theCancel, Metadata theIndexOptions) throws IndexException {
                    try {
                        MemCharacteristicSetStatistics<MemCharacteristicSets> aStats = new MemCharacteristicSetStatistics<>(MemCharacteristicSets::new, theIndexOptions);
                        // Runs the inherited build routine, which fills aStats in place.
                        build(theReader, theIndexOptions, aStats, theCancel);
                        return aStats;
                    }
                    catch (Exception e) {
                        // Any failure during the build, not only IndexException, is logged as a
                        // warning.
                        LOGGER.warn("Error computing the selectivity statistics", e);
                        // Callers get a valid but empty statistics object instead of an exception.
                        return new MemCharacteristicSetStatistics<>(MemCharacteristicSets::new, theIndexOptions);
                    }
                }
            };
        }
    }
}

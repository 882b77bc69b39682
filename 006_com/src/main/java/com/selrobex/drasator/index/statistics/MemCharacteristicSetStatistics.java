/*
 * Holds characteristic-set statistics entirely in memory. The constructor installs empty
 * MemCharacteristicSets, fresh property statistics and object statistics on the base class. write
 * and read first let the superclass handle its own state, then move the characteristic sets
 * through the nested persister. read must consume data in the same order that write produced it.
 * The nested Factory supplies loaders, builders and plain instances, and only the builder runs
 * rebuild.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.google.common.base.Optional;

import java.io.IOException;
import java.io.PrintStream;

/**
 * In-memory characteristic sets based statistics.
 */
public final class MemCharacteristicSetStatistics extends AbstractCharacteristicSetStatistics {

    public MemCharacteristicSetStatistics(final Index theIndex) {
        super(theIndex);

        setCharacteristicSets(new MemCharacteristicSets());
        setPropertyStatistics(new PropertyStatistics());
        setObjectStatistics(new ObjectStatistics(0.0, 0.0));
    }

    /**
     * Does nothing.
     */
    @Override
    public void close() {
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        // Base state goes first, and read depends on this order.
        super.write(theWriter);

        new MemCharacteristicSetsPersister().write(theWriter, getCharacteristicSets());
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
       // This empty instance is handed to the persister as the container to fill, and the result
       // then replaces the constructor's sets.
       AbstractCharacteristicSets aCharSets = new MemCharacteristicSets();

       // The superclass must consume its part of the stream before the persister reads the sets.
       super.read(theReader);

       aCharSets = new MemCharacteristicSetsPersister(aCharSets).read(theReader);

       setCharacteristicSets(aCharSets);
    }

   public static class MemCharacteristicSetsPersister extends AbstractCharacteristicSetsPersister {

       private final AbstractCharacteristicSets mEmptySets;

       /**
        * This is the constructor write uses. With it, getEmptyCharacteristicSets returns null.
        */
       MemCharacteristicSetsPersister() {
           mEmptySets = null;
       }

          MemCharacteristicSetsPersister(final AbstractCharacteristicSets theSets) {
              mEmptySets = theSets;
           }

          @Override
          protected AbstractCharacteristicSetCompressor getCompressor() {
              // Each call returns a new compressor.
              return new MemCharacteristicSets.MemCharacteristicSetCompressor();
       }

       @Override
       protected AbstractCharacteristicSets getEmptyCharacteristicSets() {
          return mEmptySets;
       }
    }

    public static class Factory implements SelectivityStatistics.Factory {

        @Override
        public SelectivityStatistics.Loader loader() {
            return new SelectivityStatistics.Loader() {

                @Override
                public SelectivityStatistics load(final Index theIndex) throws IndexException {
                    // Reads nothing: the loader returns fresh, empty statistics for the index.
                    return new MemCharacteristicSetStatistics(theIndex);
                }

            };
        }

        @Override
        public SelectivityStatistics.Builder builder() {
            return new SelectivityStatistics.Builder() {

                @Override
                public SelectivityStatistics build(final Index theIndex, final Optional<PrintStream> theOutput) throws IndexException {
                    try {
                        final MemCharacteristicSetStatistics aStats = new MemCharacteristicSetStatistics(theIndex);

                        // This is the only factory path that populates the statistics.
                        aStats.rebuild(theOutput);

                        return aStats;
                    }
                    catch (Exception e) {
                        LOGGER.debug("Error computing the selectivity statistics", e);

                        return new MemCharacteristicSetStatistics(theIndex);
                    }
                }

            };
        }

        @Override
        public SelectivityStatistics create(final Index theIndex) {
            // Returns unbuilt statistics, so the caller has to call rebuild before querying them.
            return new MemCharacteristicSetStatistics(theIndex);
        }
    }

}

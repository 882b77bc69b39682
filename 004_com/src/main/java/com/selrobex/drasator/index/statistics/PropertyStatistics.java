package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Interface to keep the statistics related to the data properties.
 */
public interface PropertyStatistics extends Persistable, Iterable<Map.Entry<Long, SinglePropertyStatistics>> {
    /**
     * Provides the statistics of a property.
     *
     * @param theProperty property of interest.
     * @return statistics of the property.
     */
    SinglePropertyStatistics forProperty(long theProperty);

    /**
     * This exposes the raw HPPC cursors, which the iteration may reuse.
     */
    Iterator<LongObjectCursor<SinglePropertyStatistics>> getIterator();

    /**
     * @return number of the properties for which the statistics is built
     */
    int size();

    /**
     * Empty property statistics.
     *
     * @return statistics with no property statistics known.
     */
    static PropertyStatistics empty() {
        // This instance writes no bytes and reads none, so its stream is not compatible with
        // MemPropertyStatistics, which writes a size and a check code.
        return new PropertyStatistics() {
            @Override
            public SinglePropertyStatistics forProperty(long theProperty) {
                // A fresh zeroed instance is returned on every call, so changes to it are never
                // kept.
                return new SinglePropertyStatistics();
            }

            @Override
            public Iterator<LongObjectCursor<SinglePropertyStatistics>> getIterator() {
                return Collections.emptyIterator();
            }

            @Override
            public void write(ByteWriter theWriter) throws IOException {
                //nothing to do
            }

            @Override
            public void read(ByteReader theReader) throws IOException {
                //no-op
            }

            @Override
            public int size() {
                return 0;
            }

            @Override
            public Iterator<Map.Entry<Long, SinglePropertyStatistics>> iterator() {
                return Collections.emptyIterator();
            }
        };
    }

    /**
     * Builder for the property statistics.
     */
    interface Builder {
        /**
         * Records new domain of particular property
         *
         * @param theProperty  property for which the domain is recorded.
         * @param theDomain    size of the domain.
         * @param theAvgOutDegree      average out-degree of the domain objects.
         * @return updated builder
         */
        Builder setDomain(long theProperty, long theDomain, double theAvgOutDegree);

        /**
         * Records new range of particular property
         *
         * @param theProperty  property for which the range is recorded.
         * @param theRange     size of the range.
         * @param theAvgInDegree       average in-degree of the range objects.
         * @param theObjectObjectCardinality average cardinality of the object in degree of object-object pairs.
         * @return updated builder
         */
        default Builder setRange(long theProperty, long theRange, double theAvgInDegree,
                                 double theObjectObjectCardinality) {
            // Without object counts, ApproximateLongMultiset.dummy() is passed to the full
            // overload.
            return setRange(theProperty, theRange, theAvgInDegree, theObjectObjectCardinality, ApproximateLongMultiset.dummy());
        }

        /**
         * Implementations must supply this overload, because the shorter one delegates to it.
         */
        Builder setRange(long theProperty, long theRange, double theAvgInDegree,
                         double theObjectObjectCardinality, ApproximateLongMultiset theObjectCounts);

        /**
         * Sets the chain statistics for given property.
         * @param theProperty property for which the statistics is maintained.
         * @param theStatistics chain statistics computed for the property.
         * @return the builder.
         */
        Builder setChainStatistics(long theProperty, ChainStatistics theStatistics);


        /**
         * Constructs the property statistics.
         * @return precomputed property statistics.
         */
        PropertyStatistics build();
    }

}

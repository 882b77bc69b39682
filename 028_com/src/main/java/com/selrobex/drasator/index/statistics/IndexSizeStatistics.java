/*
 * Describes how many entries the data and each index order hold, with a persistable contract, an
 * empty instance and fixed ratios for default estimates. getDefaultSize scales the data size by an
 * order's ratio, and an order without a ratio gets 1.0. The empty instance reports 0 for every
 * size, visits nothing and persists nothing.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

public interface IndexSizeStatistics extends Persistable {

    long getDataSize();

    long getIndexSize(IndexReader theReader, IndexOrder theOrder);

    void forEach(LongStatisticsConsumer<IndexOrder> theConsumer);

    static IndexSizeStatistics empty() {
        return new IndexSizeStatistics() {
            @Override
            public long getDataSize() {
                return 0;
            }

            @Override
            public long getIndexSize(IndexReader theReader, IndexOrder theOrder) {
                return 0;
            }

            @Override
            public void forEach(LongStatisticsConsumer<IndexOrder> theConsumer) {
                // this is empty
            }

            @Override
            public void write(ByteWriter theWriter) throws IOException {
                // no-op
            }

            @Override
            public void read(ByteReader theReader) throws IOException {
                // no-op
            }
        };
    }

    /**
     * Rough estimations of actual index sizes. These numbers do not need to
     * be precise, they only provide relative estimation
     */
    Map<IndexOrder, Double> SIZE_ESTIMATIONS = Maps.immutableEnumMap(ImmutableMap.<IndexOrder, Double>builder()
            .put(IndexOrder.PS, 0.85).put(IndexOrder.PSC, 0.85).put(IndexOrder.PS_NOC, 0.85)
            .put(IndexOrder.PO, 0.35).put(IndexOrder.POC, 0.35).put(IndexOrder.PO_NOC, 0.35)
            .put(IndexOrder.OS, 0.95).put(IndexOrder.OSC, 0.95).put(IndexOrder.OS_NOC, 0.95)
            .put(IndexOrder.S, 0.15).put(IndexOrder.SC, 0.15).put(IndexOrder.S_NOC, 0.15)
            .put(IndexOrder.O, 0.3).put(IndexOrder.OC, 0.3).put(IndexOrder.O_NOC, 0.3)
            .put(IndexOrder.P, 0.0)
            .build());

    /**
     * The approximate size in bytes of an instance of these statistics.
     *
     * @return the approximate size in bytes
     */
    default int sizeInBytes() {
        return 0;
    }

    static long getDefaultSize(IndexOrder theOrder, long theDataSize) {
        // For example, a data size of 1000 gives 350 for POC, 950 for OSC and 1000 for an order
        // not in the map; the cast truncates, so 0.85 times 10 gives 8.
        return (long) (SIZE_ESTIMATIONS.getOrDefault(theOrder, 1.0) * theDataSize);
    }
}

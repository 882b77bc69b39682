/*
 * Records per-index-order sizes in an EnumMap, plus a data size that answers every ternary order.
 * Orders with no recorded size fall back to a default derived from the reader's estimated size.
 * The copying constructors take their entries from another IndexSizeStatistics through forEach,
 * and the binary form stores each entry as its enum ordinal and a variable-length size.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

public class PrecomputedIndexSizeStatistics implements IndexSizeStatistics {
    private final Map<IndexOrder, Long> mIndexSizes = Maps.newEnumMap(IndexOrder.class);
    private long mDataSize = 0;

    public PrecomputedIndexSizeStatistics() {
    }

    public PrecomputedIndexSizeStatistics(long theDataSize, IndexSizeStatistics theStatistics) {
        mDataSize = theDataSize;
        theStatistics.forEach((theSize, theOrder) -> {
            Long l = mIndexSizes.put(theOrder, theSize);
        });
    }

    public PrecomputedIndexSizeStatistics(IndexOrder theIndex, long theSize, IndexSizeStatistics theStatistics) {
        theStatistics.forEach((theSizeValue, theOrder) -> {
            Long l = mIndexSizes.put(theOrder, theSizeValue);
        });

        // A ternary order only updates the data size. Any other order keeps the old data size and
        // records the size for the order and for its context-flipped twin.
        if (theIndex.isTernary()) {
            mDataSize = theSize;
        } else {
            mDataSize = theStatistics.getDataSize();
            mIndexSizes.put(theIndex, theSize);
            mIndexSizes.put(theIndex.flipContext(), theSize);
        }
    }

    @Override
    public void forEach(LongStatisticsConsumer<IndexOrder> theConsumer) {
        // Consumers receive the size as the long key and the order as the value.
        mIndexSizes.forEach((theOrder, theSize) -> theConsumer.consume(theSize, theOrder));
    }

    @Override
    public long getDataSize() {
        return mDataSize;
    }

    @Override
    public long getIndexSize(IndexReader theReader, IndexOrder theOrder) {
        // Ternary orders are always answered with the data size, whatever the map holds.
        if (theOrder.isTernary()) {
            return mDataSize;
        }

        Long aSize = mIndexSizes.get(theOrder);
        if (aSize == null) {
            return IndexSizeStatistics.getDefaultSize(theOrder, theReader.estimatedSize());
        }

        return aSize;
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        theWriter.writeLong(mDataSize);
        theWriter.writeInt(mIndexSizes.size());
        for (Map.Entry<IndexOrder, Long> theEntry : mIndexSizes.entrySet()) {
            theWriter.writeInt(theEntry.getKey().ordinal());
            theWriter.writeVLong(theEntry.getValue());
        }
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        mDataSize = theReader.readLong();
        int aMapSize = theReader.readInt();
        IndexOrder[] aOrders = IndexOrder.values();
        for (int i = 0; i < aMapSize; i++) {
            // Ordinals index into IndexOrder.values(), so the enum's constant order must match the
            // one used when writing. Entries are added to the map without clearing it first.
            IndexOrder aOrder = aOrders[theReader.readInt()];
            mIndexSizes.put(aOrder, theReader.readVLong());
        }
    }

    @Override
    public int sizeInBytes() {
        // Counts each entry as an int plus a long; e.g. three entries give 8 + 4 + 3 × 12 = 48.
        return Long.BYTES + Integer.BYTES + (mIndexSizes.size() * (Integer.BYTES + Long.BYTES));
    }
}

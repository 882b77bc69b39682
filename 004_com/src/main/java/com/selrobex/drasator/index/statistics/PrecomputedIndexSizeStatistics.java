package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

/**
 * Precomputed index size statistics.
 * Indices without a precomputed size fall back to a default size derived from the estimated size of the reader.
 */
public class PrecomputedIndexSizeStatistics implements IndexSizeStatistics {
    /**
     * Sizes of the specific indices
     */
    private final Map<IndexOrder, Long> mIndexSizes = Maps.newEnumMap(IndexOrder.class);

    /**
     * Size of the underlying data.
     */
    private long mDataSize = 0L;

    /**
     * Default constructor used for reading.
     */
    public PrecomputedIndexSizeStatistics() {
        //do nothing
    }

    
    /**
     * Constructs the index size statistics based on the data size.
     * @param theDataSize size of the entire dataset.
     */
    PrecomputedIndexSizeStatistics(long theDataSize) {
        // No index sizes are recorded yet, so every order uses the default until addIndexSize is
        // called.
        mDataSize = theDataSize;
    }

    @Override
    public long getDataSize() {
        return mDataSize;
    }

    /**
     * Records the size of a specific index.
     *
     * @param theOrder index order for case when the stats are specific.
     * @param theSize  size of the index.
     */
    void addIndexSize(IndexOrder theOrder, long theSize) {
        // A second call for the same order replaces the earlier size.
        mIndexSizes.put(theOrder, theSize);
    }

    @Override
    public long getIndexSize(IndexReader theReader, IndexOrder theOrder) {
        Long aSize = mIndexSizes.get(theOrder);
        if (aSize == null) {
            // The default is derived from the reader's estimated size on every call. It is not
            // cached.
            return IndexSizeStatistics.getDefaultSize(theOrder, theReader.estimatedSize());
        }
        else {
            return aSize;
        }
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        theWriter.writeLong(mDataSize);
        theWriter.writeInt(mIndexSizes.size());
        for (Map.Entry<IndexOrder, Long> theEntry : mIndexSizes.entrySet()) {
            // The enum ordinal is stored, so reordering the IndexOrder constants changes what
            // stored data means. An ordinal beyond values() makes read throw.
            theWriter.writeInt(theEntry.getKey().ordinal());
            theWriter.writeVLong(theEntry.getValue());
        }
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        // read does not clear mIndexSizes. Orders missing from the stream keep any earlier entry.
        mDataSize = theReader.readLong();
        int aMapSize = theReader.readInt();
        IndexOrder[] aOrders = IndexOrder.values();
        for (int i = 0; i < aMapSize; i++) {
            IndexOrder aOrder = aOrders[theReader.readInt()];
            mIndexSizes.put(aOrder, theReader.readVLong());
        }
    }



  
    @Override
    public int sizeInBytes() {
        // Each entry is counted as one int plus one long. For example, two entries give 8 + 4 + 2
        // × 12 = 36 bytes.
        return Long.BYTES + Integer.BYTES + mIndexSizes.size() * (Long.BYTES + Integer.BYTES);
    }
}

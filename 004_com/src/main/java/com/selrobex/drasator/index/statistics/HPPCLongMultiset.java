/*
 * Stores a count for each long key in an HPPC LongLongMap and serialises it as a checked size
 * followed by key and count pairs. The map comes either from the constructor or from read, which
 * replaces it with a freshly built one.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongLongHashMap;
import com.carrotsearch.hppc.LongLongMap;
import com.carrotsearch.hppc.cursors.LongLongCursor;
import com.carrotsearch.hppc.procedures.LongLongProcedure;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * <p>Implementation of a LongMultiset backed by HPPC
 */
public class HPPCLongMultiset implements LongMultiset{
    /**
     * The number of times each key appears.
     */
    private LongLongMap mMap;

    /**
     * No-arg constructor; the map is set by {@link #read(ByteReader)}.
     */
    public HPPCLongMultiset() {

    }

    /**
     * Create a multiset backed by the given map.
     * @param theMap
     * 		the multiset of {@code key -> count}
     */
    public HPPCLongMultiset(LongLongMap theMap) {
        // The map reference is stored, not copied, so later changes made by the caller show up in
        // this multiset.
        mMap = theMap;
    }
    @Override
    public int size() {
        // This is the number of distinct keys, not the sum of their counts.
        return mMap.size();
    }

    @Override
    public long count(long theElement) {
        return mMap.get(theElement);
    }

    @Override
    public long[] elements() {
        return mMap.keys().toArray();
    }

    @Override
    public void add(long theElement, long theCount) {
        // addTo inserts the key with theCount if it is absent, otherwise it adds theCount to the
        // stored value.
        mMap.addTo(theElement, theCount);
    }

    @Override
    public void forEach(LongLongProcedure theConsumer) {
        mMap.forEach(theConsumer);
    }

    @Override
    public int sizeInBytes() {
        return 8 + Utilities.multiplyIntPowerOfTwoAsInt(mMap.size(), 4);
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        // The format is the VInt key count, then a check int derived from that count, then a VLong
        // key and VLong count for each entry.
        theWriter.writeVInt(mMap.size());
        theWriter.writeInt(ErrorDetection.code(mMap.size()));
        for (LongLongCursor aCursor : mMap) {
            theWriter.writeVLong(aCursor.key);
            theWriter.writeVLong(aCursor.value);
        }
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        final int aSize = theReader.readVInt();
        // A check value that does not match the size is rejected before any map is allocated.
        if (ErrorDetection.error(theReader.readInt(), aSize)) {
            throw new IOException("Corrupted input");
        }
        // The map is presized to the stored entry count.
        mMap = new LongLongHashMap(aSize);
        for (int i = 0; i < aSize; i++) {
            final long aProperty = theReader.readVLong();
            final long aCounter = theReader.readVLong();
            // put replaces any earlier value, so a key repeated in the input keeps only its last
            // count.
            mMap.put(aProperty, aCounter);
        }
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}

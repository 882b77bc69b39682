/*
 * Stores a multiset of long elements as an HPPC map from each element to its count, and serializes
 * it. Counts change through add and increment, which both go through the map's addTo. The
 * no-argument constructor leaves the map null, so read must be called before any other method on
 * such an instance. The binary layout is the entry count, then a check code for that count, then
 * each key and value as two longs.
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

public class HPPCLongMultiset implements LongMultiset {

    private LongLongMap mMap;

    public HPPCLongMultiset() {
        // no-op, deserialization only
    }

    public HPPCLongMultiset(LongLongMap theMap) {
        mMap = theMap;
    }

    @Override
    public int size() {
        return mMap.size();
    }

    @Override
    public long count(long theElement) {
        // HPPC's get returns the default value 0 for an absent key, so elements never added report
        // a count of 0.
        return mMap.get(theElement);
    }

    @Override
    public long[] elements() {
        return mMap.keys().toArray();
    }

    @Override
    public void add(long theElement, long theCount) {
        // addTo inserts the element with theCount if it is absent, and otherwise adds theCount to
        // the stored value.
        mMap.addTo(theElement, theCount);
    }

    @Override
    public void increment(long theElement) {
        mMap.addTo(theElement, 1);
    }

    @Override
    public void forEach(LongLongProcedure theConsumer) {
        mMap.forEach(theConsumer);
    }

    @Override
    public int sizeInBytes() {
        // the map size and its error code, followed by the entries
        return Integer.BYTES + Integer.BYTES + Utilities.multiplyIntPowerOfTwoAsInt(mMap.size(), 4);
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        // The size is written before the check code because read checks the code against this size
        // before reading any entries.
        theWriter.writeInt(mMap.size());
        theWriter.writeInt(ErrorDetection.code(mMap.size()));
        for (LongLongCursor aCursor : mMap) {
            theWriter.writeLong(aCursor.key);
            theWriter.writeLong(aCursor.value);
        }
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        int aSize = theReader.readInt();
        // The size is checked before the map is allocated, so a corrupted size is rejected without
        // sizing a map from it.
        if (ErrorDetection.error(theReader.readInt(), aSize)) {
            throw new IOException("Corrupted input");
        }
        // Read replaces the whole map with a new one sized for aSize entries, so earlier contents
        // are dropped.
        mMap = new LongLongHashMap(aSize);
        for (int i = 0; i < aSize; i++) {
            long aProperty = theReader.readLong();
            long aCounter = theReader.readLong();
            mMap.put(aProperty, aCounter);
        }
    }

    @Override
    public void clear() {
        mMap.clear();
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}

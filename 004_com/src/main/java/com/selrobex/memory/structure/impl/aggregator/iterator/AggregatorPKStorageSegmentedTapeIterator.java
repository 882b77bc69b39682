/*
 * Reads aggregation segments back from an AggregatorResultStorage tape, where each segment is a
 * header of two ints (hash code, partition hash code) and a long record count, followed by its
 * records. nextSegment0 consumes a header and loads the count, hasNext0 counts records down and
 * next0 pulls each one from the same tape iterator, so a segment's records must be read before the
 * next header. reset0 must run first, as mIterator starts out null.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator;

import com.selrobex.memory.structure.impl.aggregator.AggregatorResultStorage;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalAddressableTapeIterator;

import java.io.IOException;

public final class AggregatorPKStorageSegmentedTapeIterator extends BaseAggregatorSegmentedTapeIterator {

    private long mSegmentAddress;
    /**
     * Records still to be returned from the current segment; mRecordsCount keeps the full count so
     * resetSegment can restore it.
     */
    private long mRecordsCounter;
    private final AggregatorResultStorage mSKAggregatorSegmentedInputStorage;
    private ConventionalAddressableTapeIterator<HashTableTapeElementInput> mIterator;


    public AggregatorPKStorageSegmentedTapeIterator(final AggregatorResultStorage theSegmentedInputStorage) {
        mSKAggregatorSegmentedInputStorage = theSegmentedInputStorage;
    }

    @Override
    public boolean nextSegment0() {
        if (!mIterator.hasNext()) {
            return false;
        }
        final TapeElementInput aSegment = mIterator.next();

        mSegmentAddress = aSegment.address();
        mHashCode = aSegment.readInt();
        mPartitionHashCode = aSegment.readInt();
        mRecordsCount = aSegment.readLong();
        mRecordsCounter = mRecordsCount;
        return true;
    }

    @Override
    public boolean hasNext0() {
        if (mRecordsCounter == 0) {
            return false;
        }
        mRecordsCounter--;
        return true;
    }

    @Override
    public HashTableTapeElementInput next0() {
        return mIterator.next();
    }

    @Override
    public void resetSegment() {
        // Rewinds only the current segment, seeking from the address saved by nextSegment0.
        setInitialState();
        mIterator.gotoAddress(mSegmentAddress + 16 + 8); // Segment's initial records.
        mRecordsCounter = mRecordsCount;
    }

    @Override
    public void reset0() {
        mIterator = mSKAggregatorSegmentedInputStorage.getTapeIterator();
    }

    @Override
    public void close0() throws IOException {
        if (mIterator != null) {
            mIterator.close();
        }
    }
}

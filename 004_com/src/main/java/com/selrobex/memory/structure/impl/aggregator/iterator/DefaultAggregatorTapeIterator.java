/*
 * Chains a disk-backed and a memory-backed segmented iterator into one. nextSegment hands out
 * every remaining disk segment first and then the memory segments, with mPendingIterator tracking
 * whichever source produced the current segment. Record reads and the segment's hash codes and
 * count are delegated to that source, so they make sense only after nextSegment has returned true.
 * A null source is treated as already exhausted.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator;

import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

import java.io.IOException;

public final class DefaultAggregatorTapeIterator extends BaseConventionalTapeIterator<HashTableTapeElementInput>
                                                 implements ConventionalSegmentedTapeIterator {

    /**
     * Set once a source reports no more segments; that source is then not polled again until
     * reset0.
     */
    private boolean mDiskDone;
    private boolean mMemoryDone;
    private final ConventionalSegmentedTapeIterator mDiskIterator;
    private final ConventionalSegmentedTapeIterator mMemoryIterator;
    private ConventionalSegmentedTapeIterator mPendingIterator;

    public DefaultAggregatorTapeIterator(final ConventionalSegmentedTapeIterator theDiskIterator,
                                         final ConventionalSegmentedTapeIterator theMemoryIterator) {
        mDiskIterator = theDiskIterator;
        mMemoryIterator = theMemoryIterator;
    }

    @Override
    public boolean hasNext0() {
        // Prefetches the record into mTapeElementInput, so each hasNext0 call consumes one record
        // of the pending source and next0 only hands it back.
        if (mPendingIterator != null && mPendingIterator.hasNext()) {
            mTapeElementInput = mPendingIterator.next();
            return true;
        }
        return false;
    }

    @Override
    public HashTableTapeElementInput next0() {
        return mTapeElementInput;
    }

    @Override
    public int partitionHashCode() {
        return mPendingIterator.partitionHashCode();
    }

    @Override
    public long recordsCount() {
        return mPendingIterator.recordsCount();
    }

    @Override
    public int currentHashCode() {
        return mPendingIterator.currentHashCode();
    }

    @Override
    public boolean nextSegment() {
        setInitialState();
        // Example: with two disk segments and one memory segment, the first two calls return disk
        // segments. The third finds the disk side empty, marks it done and returns the memory
        // segment. The fourth marks memory done and returns false.
        return checkDiskSegment() || checkMemorySegment();
    }

    @Override
    public void setUniquenessMode(final boolean theKeyUniqueness) {
        // Only the memory side receives the uniqueness mode; the disk iterator is left unchanged.
        mMemoryIterator.setUniquenessMode(theKeyUniqueness);
    }

    @Override
    public void reset0() {
        mDiskDone = resetIterator(mDiskIterator);
        mMemoryDone = resetIterator(mMemoryIterator);
        // Cleared so that hasNext0 and the header accessors have no source until nextSegment picks
        // one.
        mPendingIterator = null;
    }

    @Override
    public void close0() throws IOException {
        if (mDiskIterator != null) {
            mDiskIterator.close();
        }
        if (mMemoryIterator != null) {
            mMemoryIterator.close();
        }
    }

    @Override
    public void dispose0() {
        if (mDiskIterator != null) {
            mDiskIterator.dispose();
        }
        if (mMemoryIterator != null) {
            mMemoryIterator.dispose();
        }
    }

    private boolean resetIterator(final ConventionalSegmentedTapeIterator theIterator) {
        if (theIterator != null) {
            theIterator.reset();
            return false;
        }
        return true;
    }

    private boolean checkDiskSegment() {
        if (!mDiskDone) {
            if (processIteratorSegment(mDiskIterator)) {
                return true;
            }
            else {
                mDiskDone = true;
            }
        }
        return false;
    }

    private boolean checkMemorySegment() {
        if (!mMemoryDone) {
            if (processIteratorSegment(mMemoryIterator)) {
                return true;
            }
            else {
                mMemoryDone = true;
            }
        }
        return false;
    }

    private boolean processIteratorSegment(final ConventionalSegmentedTapeIterator theIterator) {
        if (theIterator.nextSegment()) {
            mPendingIterator = theIterator;
            return true;
        }
        return false;
    }

}

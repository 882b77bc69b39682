/*
 * Joins two tape iterators: it returns every element of the disk iterator and then every element
 * of the memory iterator. It counts itself in the shared iterator counter from construction until
 * dispose0.
 */
package com.selrobex.memory.structure.impl.array.iterator;

import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.input.TapeElementInput;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Iterates the spilled disk part first, then the memory part.
 */
public final class DefaultBufferTapeIterator extends BaseConventionalTapeIterator {

    /**
     * The memory iterator.
     */
    private final TapeIterator mMemoryIterator;
    /**
     * The disk iterator.
     */
    private final TapeIterator mDiskIterator;
    /**
     * The iterator counter.
     */
    private AtomicInteger mIteratorCounter;
    /**
     * Whether the disk iterator is exhausted.
     */
    private boolean mDiskDone;

    /**
     * Constructor.
     * @param theDiskIterator the disk iterator
     * @param theMemoryIterator the memory iterator
     * @param theIteratorCounter the iterator counter
     */
    public DefaultBufferTapeIterator(TapeIterator theDiskIterator, TapeIterator theMemoryIterator,
                                       AtomicInteger theIteratorCounter) {
        mIteratorCounter = theIteratorCounter;
        mDiskDone = false;
        mDiskIterator = theDiskIterator;
        mMemoryIterator = theMemoryIterator;
        // This increment covers only the wrapper; each wrapped iterator counts itself.
        theIteratorCounter.incrementAndGet();
    }

    @Override
    public boolean hasNext0() {
        // hasNext0 fetches the element eagerly and caches it for next0. Once the disk side reports
        // no more, mDiskDone stops the disk iterator from being asked again in this pass.
        if (!mDiskDone) {
            if (mDiskIterator.hasNext()) {
                mTapeElementInput = mDiskIterator.next();
                return true;
            } else {
                mDiskDone = true;
            }
        }
        if (mMemoryIterator.hasNext()) {
            mTapeElementInput = mMemoryIterator.next();
            return true;
        }
        return false;
    }

    @Override
    public TapeElementInput next0() {
        return mTapeElementInput;
    }

    @Override
    public void reset0() {
        // Clearing the flag makes the next pass start again with the disk iterator.
        mDiskDone = false;
        mDiskIterator.reset();
        mMemoryIterator.reset();
    }

    @Override
    public void close0() throws IOException {
        mDiskDone = false;
        mDiskIterator.close();
        mMemoryIterator.close();
    }

    @Override
    public void dispose0() {
        mDiskDone = false;
        mDiskIterator.dispose();
        mMemoryIterator.dispose();
        // The counter is lowered after both wrapped iterators are disposed, matching the
        // constructor's increment.
        mIteratorCounter.decrementAndGet();
    }
}

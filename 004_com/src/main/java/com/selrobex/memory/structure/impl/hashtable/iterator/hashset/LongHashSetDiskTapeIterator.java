package com.selrobex.memory.structure.impl.hashtable.iterator.hashset;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.BaseLongTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.index.DiskIndex;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.LongHashTableContext;
import com.selrobex.memory.structure.search.LongHashSetBinarySearcher;
import com.selrobex.memory.structure.search.LongHashSetDiskBinarySearcher;

import java.io.IOException;

/**
 * Iterator over disk spilled elements of a HashTable
 * which are not allocated on memory
 * and store data in special area which use in-memory index
 */
public final class LongHashSetDiskTapeIterator extends BaseLongTapeIterator {

    /** Partitions area */
    private final PartitionsArea mPartitionsArea;

    /** Context that provides access to the iterated elements. */
    private final LongHashTableContext mHashTableContext;

    /** Binary searcher used to look up the context's value on disk */
    private final LongHashSetBinarySearcher mSearcher;

    /** Index used by the binary search algorithm to retrieve elements from the consumed tape */
    private final BinaryIndex mDiskIndex;

    /**
     * The search is made only once per reset. mLongValue holds the match found by that search.
     */
    private boolean isLookedUp;
    private long mLongValue;

    public LongHashSetDiskTapeIterator(final PartitionsArea thePartitionsArea, final LongHashTableContext theHashTableContext,
                                final FileReader theDataFileReader, final ByteReader theMemoryIndex) {
        mPartitionsArea = thePartitionsArea;
        mHashTableContext = theHashTableContext;
        mDiskIndex = new DiskIndex(theDataFileReader, thePartitionsArea, thePartitionsArea);
        mSearcher = new LongHashSetDiskBinarySearcher(theHashTableContext, theMemoryIndex);
        mSearcher.init(mDiskIndex);
    }

    /**
     * Open All underlying resources, so they are ready for scanning
     */
    public void openResources() {
        // Clears the looked-up flag before opening the index, so the first hasNext0 after opening
        // performs a search.
        reset0();
        mDiskIndex.open();
    }

    /**
     * Close All underlying resources
     */
    public void closeResources() {
        reset();
        mDiskIndex.close();
    }

    @Override
    protected boolean hasNext0() {
        // Only one search runs per reset: after the first call, every call returns false until
        // reset0.
        if (isLookedUp) {
            return false;
        }
        // A slot count of zero or less means there is nothing spilled to search.
        if (partitionIndexSlotCount() <= 0) {
            return false;
        }
        try {
            return search();
        } finally {
            // Set in finally, so a failed search also counts as done and is not retried until
            // reset.
            isLookedUp = true;
        }
    }

    @Override
    protected long next0() {
        return mLongValue;
    }

    @Override
    protected void reset0() {
        isLookedUp = false;
    }

    @Override
    protected void close0() throws IOException {
        reset0();
    }

    /**
     * Lookup for a new value in specific partition
     * and sets the new state of iterator
     */
    private boolean search() {
        final long aSlotNumber = mSearcher.search(mHashTableContext, partitionIndexSlotCount());
        // A negative slot number means the value was not found on disk.
        if (aSlotNumber < 0) {
            return false;
        }
        mLongValue = mSearcher.getActualLongValue();
        return true;
    }

    /**
     * @return total slot count
     */
    private long partitionIndexSlotCount() {
        if (mHashTableContext.getPartition() != null) {
            return mHashTableContext.getPartition().getHeader().getLong(24L);
        }
        return mPartitionsArea.get().getTotalSpilledElementsCount();
    }

}

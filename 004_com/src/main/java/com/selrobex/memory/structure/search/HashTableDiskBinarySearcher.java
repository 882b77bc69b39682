/*
 * Binary search over a hash table's slot index, ordering slots by partition hash code, then hash
 * code, then the stored element itself. A slot's two hash codes come from an in-memory index when
 * its memory offset falls inside it, and otherwise from 24-byte disk entries that hold an element
 * address, a hash code and a partition hash code. search and equal store the context first,
 * because compare reads the cached hash codes and the partition from that field.
 */
package com.selrobex.memory.structure.search;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

public final class HashTableDiskBinarySearcher extends BaseConventionalDiskBinarySearcher implements ConventionalHashTableBinarySearcher {

    /**
     * In-memory index with 8-byte slots: the hash code at offset 0 and the partition hash code at
     * offset 4.
     */
    private final ByteReader mMemoryIndex;

    /**
     * Element read by the most recent compare that got past both hash code checks; it is not
     * updated when the hash codes differ.
     */
    private TapeElementInput mTapeElementInput;

    private ConventionalHashTableContext mHashTableContext;

    public HashTableDiskBinarySearcher(final MemoryContext theMemoryContext, final FileReader theDataFileReader, final ByteReader theMemoryIndex,
                                       final Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier,
                                       final MemoryBlockChainFactory theMemoryBlockChainFactory) {
        super(theMemoryContext, theDataFileReader, theDataMemoryBlockChainSupplier, theMemoryBlockChainFactory);
        mMemoryIndex = theMemoryIndex;
        super.initSortOrder(SortOrder.ASC);
    }

    @Override
    public void init(BinaryIndex theIndex) {
        mIndex = theIndex;
    }

    @Override
    public long search(final ConventionalHashTableContext theHashTableContext, final long theSlotCount) {
        mHashTableContext = theHashTableContext;
        return super.search0(0, theHashTableContext.getKeyReader(), theSlotCount, true, false);
    }

    @Override
    public boolean equal(final ConventionalHashTableContext theHashTableContext, final long theSlotNumber) {
        mHashTableContext = theHashTableContext;
        return compare(theSlotNumber) == 0;
    }

    @Override
    public TapeElementInput getActualTapeElementInput() {
        return mTapeElementInput;
    }

    @Override
    protected int compare(final long theSlotNumber) {
        final long aDiskPosition = getPartitionDiskIndexPosition(theSlotNumber);
        final long aMemoryPosition = getPartitionMemoryIndexPosition(theSlotNumber);

        try {
            // The partition hash code decides the order first; the hash code and the element are
            // read only when it ties.
            int aPartitionHashCode = readPartitionHashCode(aMemoryPosition, aDiskPosition);

            int aCmpResult = Integer.compare(mHashTableContext.getCachedPartitionHashCode(), aPartitionHashCode);

            if (aCmpResult != 0) {
                return aCmpResult;
            }

            final int aHashCode = readHashCode(aMemoryPosition, aDiskPosition);


            aCmpResult = Integer.compare(mHashTableContext.getCachedHashCode(), aHashCode);

            if (aCmpResult != 0) {
                return aCmpResult;
            }

            mIndex.getSource().setPosition(aDiskPosition);
            // The address is always taken from the disk entry's first 8 bytes, even when the hash
            // codes came from memory.
            final long aAddress = mIndex.getSource().readLong();

            // Element data starts 16 bytes past that address, and this input is kept for
            // getActualTapeElementInput.
            mTapeElementInput = mIndexResourceProvider.getDataInput(aAddress + 16L);

            return mComparator.compare(mPivot, mTapeElementInput);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        mTapeElementInput = null;
    }

    @Override
    public void initSorter(final SortOrder theDirection, final com.selrobex.memory.structure.Comparator theComparator) {
        // The direction argument is ignored and the order stays ascending; only the comparator for
        // the element stage is replaced.
        super.initSortOrder(SortOrder.ASC);
        mComparator = theComparator;
    }

    private int readHashCode(final long theMemoryPosition, final long theDiskPosition) throws IOException {

        // An offset below the memory index length means the slot is held in memory; otherwise the
        // hash code is read at +8 in its disk entry.
        if (theMemoryPosition < mMemoryIndex.length()) {
            mMemoryIndex.setPosition(theMemoryPosition);
            return mMemoryIndex.readInt();
        }

        mIndex.getSource().setPosition(theDiskPosition + 8L);
        return mIndex.getSource().readInt();
    }

    private int readPartitionHashCode(final long theMemoryPosition, final long theDiskPosition) throws IOException {

        if (theMemoryPosition < mMemoryIndex.length()) {
            mMemoryIndex.setPosition(theMemoryPosition + 4L);
            return mMemoryIndex.readInt();
        }

        mIndex.getSource().setPosition(theDiskPosition + 12L);
        return mIndex.getSource().readInt();
    }

    /**
     * Memory offsets use 8 bytes per slot and count the disk-resident slots first: with 48 spilled
     * bytes, 48 / 24 = 2 disk slots, so slot 3 maps to (2 + 3) * 8 = 40.
     */
    private long getPartitionMemoryIndexPosition(final long theSlotNumber) {
        final long aPreviouslySpilledBytes = getTotalSpilledBytesPerPartition();
        // how many slots was saved on disk
        final long aDiskSlotCount = aPreviouslySpilledBytes / 24L;
        // now too know how much bytes was written in memory we have to shift
        return Utilities.multiplyLongPowerOfTwoAsLong(((aDiskSlotCount + theSlotNumber)), 3);
    }

    private long getPartitionDiskIndexPosition(final long theSlotNumber) {
        // The disk offset skips the spilled bytes and then uses 24 bytes per slot: 48 + 3 * 24 =
        // 120 for the same example.
        return getTotalSpilledBytesPerPartition() + (theSlotNumber * 24L);
    }

    private long getTotalSpilledBytesPerPartition() {

        // Without a partition nothing is skipped; with one, the byte count is the long at offset
        // 16 of its header.
        if (mHashTableContext.getPartition() != null) {
            // total length of the hash index including the header
            return mHashTableContext.getPartition().getHeader().getLong(16L);
        }

        return 0;
    }
}

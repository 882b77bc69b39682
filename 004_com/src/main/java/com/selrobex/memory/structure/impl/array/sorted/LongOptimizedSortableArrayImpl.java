/*
 * Holds an append-only sortable array whose 16-byte address slots carry both the element address
 * and a long key taken from the element's own bytes. Sorting can therefore compare the cached
 * longs without reading element data. Each append captures the key into mCachedCompareLong from
 * one of three places: the incoming ByteReader, the bytes just written to the data area, or the
 * spilled data file. writeElementAddress then copies the key into the current slot. The key offset
 * is zero until setComparableLongOffset is called, so it should be set before the first append.
 * Sorting, comparison and iteration are delegated to the spilling-supported array built by the
 * factory methods.
 */
package com.selrobex.memory.structure.impl.array.sorted;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.LongOptimizedSkippingIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.array.sorted.spilling.LongOptimizedConventionalSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.array.sorted.spilling.impl.SpillingSupportedLongOptimizedSortableArrayImpl;
import com.selrobex.memory.structure.impl.tape.addressing.sort.LongOptimizedSortableTape;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.LongOptimizedSortableMemoryTape;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.LongOptimizedSortableArray;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.SpillingUtil;

import java.io.IOException;

/**
 * Sortable array implementation with comparableLong cached in the memory tape slot for fasted sorting. See {@link LongOptimizedSortableArrayImpl#writeElementAddress(int, int, com.selrobex.memory.memoryblock.MemoryBlockChain)}
 *
 */
public final class LongOptimizedSortableArrayImpl
        extends BaseConventionalSortableArray<LongOptimizedConventionalSpillingSupportedSortableArray, LongOptimizedSortableTape, LongOptimizedSortableArray>
        implements LongOptimizedSortableArray {

    /**
     * Byte offset of the comparable long inside an element's data. It is kept in step with the
     * spilling array by setComparableLongOffset.
     */
    private long mCompareLongIndex;

    /**
     * Key of the element being appended. It is set by readComparingLong, writeBytes or spillBlob,
     * and read by writeElementAddress when the slot is filled, so it only ever holds one element's
     * key.
     */
    private long mCachedCompareLong;

    /**
     * The base class writes the address in the first 8 bytes of a slot, and writeElementAddress
     * puts the key at +8, so each slot spans 16 bytes.
     */
    private static final int SLOT_SIZE_BYTES = 16;


    /**
     * Passes a null collection factory and the default operation tracker.
     */
    public LongOptimizedSortableArrayImpl(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
                                          final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {

        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, OperationTracker.DEFAULT);
    }

    public LongOptimizedSortableArrayImpl(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
                                          final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                          final CollectionFactory<LongOptimizedSortableArray> theCollectionFactory) {

        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory, OperationTracker.DEFAULT);
    }

    public LongOptimizedSortableArrayImpl(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
                                          final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theOperationTracker) {

        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, theOperationTracker);
    }

    public LongOptimizedSortableArrayImpl(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
                                          final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                          final CollectionFactory<LongOptimizedSortableArray> theCollectionFactory, OperationTracker theOperationTracker) {

        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory, theOperationTracker);
    }

    /**
     * Returns this instance, so the base class works on the long-optimized array itself.
     */
    @Override
    protected LongOptimizedSortableArray getCollection() {
        return this;
    }

    @Override
    public LongOptimizedSkippingIterator getSkippingTapeIterator() {
        // read of the barrier field for memory visibility
        boolean aBarrier = mBarrier;

        return mSpillingSupportedSortableArray.getSkippingTapeIterator();
    }

    @Override
    public LongOptimizedSkippingIterator createSkippingTapeIterator() {
        // read of the barrier field for memory visibility
        boolean aBarrier = mBarrier;

        return mSpillingSupportedSortableArray.createSkippingTapeIterator();
    }

    /**
     * Keeps no local sorter state; the direction and comparator go straight to the spilling array.
     */
    @Override
    public void initSorter(SortOrder theDirection, LongComparator theComparator) {
        mSpillingSupportedSortableArray.initSorter(theDirection, theComparator);
    }

    @Override
    public void append(ByteReader theDataReader) throws IOException {

        // The key is read before super.append consumes the reader. readComparingLong rewinds to
        // position 0, so the base append still sees the element from its first byte.
        readComparingLong(theDataReader);
        super.append(theDataReader);
    }

    @Override
    protected <TT> void writeBytes(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException {
        // The position is taken before writing, because writeBytes advances the accessor past the
        // element. With a record written at 1000 and a key offset of 4, the key is read from 1000
        // + 8 + 4 = 1012.
        long aPosition = mDataAreaAccessor.getPosition();
        super.writeBytes(theObject, theFactory);
        mCachedCompareLong = mDataAreaAccessor.readLong(aPosition + 8 + mCompareLongIndex);
    }

    @Override
    protected <TT> void spillBlob(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException {
        // After the spilling array writes the element to disk, the spilled data file is opened
        // again just to read the key at mCompareLongIndex.
        mSpillingSupportedSortableArray.spillBlob(theObject, theFactory);

        mDiskDataBlocksReader.setInput(mDataMemoryBlockChain.getSpilledFile());
        try {
            mDiskDataBlocksReader.setPosition(mCompareLongIndex);
            mCachedCompareLong = mDiskDataBlocksReader.readLong();
        } finally {
            // The disk reader is closed in the finally block even if readLong fails. It is the
            // same reader the spilling array was built with.
            SpillingUtil.close(mDiskDataBlocksReader);
        }

        // Set only after the key is cached; the iterator methods read this field before
        // delegating.
        mBarrier = true;
    }

    @Override
    public void setComparableLongOffset(long theOffset) {
        mCompareLongIndex = theOffset;
        // Forwarded so the spilling array reads the key from the same offset as this class.
        mSpillingSupportedSortableArray.setComparableLongOffset(theOffset);
    }

    /**
     * Writes data needed to access to the authoritative data (fo example offset and size), ad the comparable member representing object data
     *
     * @param theBlockIndex        index of the block, where the data will be written
     * @param theOffset            offset to the data (authoritative ordered source)
     * @param theMemoryBlockChain  chain of the memory blocks, where address should be stored
     */
    @Override
    protected void writeElementAddress(int theBlockIndex, int theOffset, MemoryBlockChain theMemoryBlockChain) {
        // The base class writes the address part of the slot first. The key then goes 8 bytes
        // further into the same current block, before stepToNextOffset moves on by a full slot.
        super.writeElementAddress(theBlockIndex, theOffset, theMemoryBlockChain);

        MemoryAccessor aMemoryAccessor = theMemoryBlockChain.current();
        aMemoryAccessor.putLong(theMemoryBlockChain.currentBlockOffset() + 8, mCachedCompareLong);
    }

    @Override
    protected void stepToNextOffset(MemoryBlockChain theMemoryBlockChain) {
        // Advances by SLOT_SIZE_BYTES so that address and key occupy one slot together.
        super.stepToNextOffset(theMemoryBlockChain, SLOT_SIZE_BYTES);
    }

    @Override
    protected LongOptimizedSortableTape createMemorySortableTape() {
        // The tape is built over the same address area and data accessor this class writes to, so
        // it sees the stored addresses and keys.
        return new LongOptimizedSortableMemoryTape(mAddressArea, mMemoryContext,
                mMemoryTypeUsageStrategy, mMemoryBlockChainFactory, mDataAreaAccessor);
    }

    @Override
    protected LongOptimizedConventionalSpillingSupportedSortableArray createSpillingSupportedSortableArray(
            LongOptimizedSortableTape theMemorySortableTape, OperationTracker theOperationTracker) {

        // The spilling array shares this class's file readers and writers, including
        // mDiskDataBlocksReader, which spillBlob reopens.
        return new SpillingSupportedLongOptimizedSortableArrayImpl(
                theMemorySortableTape,
                mAddressingSpaceDefaultFileReader, mAddressingSpaceDefaultFileWriter,
                mDiskDataBlocksReader, mDiskDataBlocksWriter, mSpillingBufferSize, theOperationTracker);
    }

    private void readComparingLong(final ByteReader theDataReader) throws IOException {
        // Jumps to the key offset and reads 8 bytes. With an offset of 16, bytes 16 to 23 become
        // the key.
        theDataReader.setPosition(mCompareLongIndex);
        mCachedCompareLong = theDataReader.readLong();
        // Rewinds the reader for the caller. If readLong throws, the rewind is skipped.
        theDataReader.setPosition(0);
    }

    @Override
    public void initComparator(LongComparator theLongComparator) {
        // No local comparator is kept; it goes to the spilling array only.
        mSpillingSupportedSortableArray.initComparator(theLongComparator);
    }
}

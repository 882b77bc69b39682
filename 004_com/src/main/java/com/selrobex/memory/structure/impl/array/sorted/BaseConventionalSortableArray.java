/*
 * Implements an array on an addressing tape: element bytes go to data blocks through the inherited
 * tape logic, and each element's location is stored as an 8-byte entry (block index, then offset)
 * in a separate address area. Subclasses supply a memory sortable tape and a spilling-supported
 * sortable array, and these take part in appends, iteration, positioning, disposal and spilling to
 * disk. Each mutating method ends by writing the volatile mBarrier, and both iterator getters read
 * it first. Under the Java memory model, a thread that builds an iterator therefore sees writes
 * made before the last mutation.
 */
package com.selrobex.memory.structure.impl.array.sorted;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Array;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.spilling.ConventionalSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.ConventionalSpillingSupportedAddressingTape;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.sort.ConventionalMemorySortableTape;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * @param <C> Type of the spilling supported sortable array.
 * @param <M> Type of the memory sortable tape.
 * @param <T> Type of the collection.
 */
abstract class BaseConventionalSortableArray<C extends ConventionalSpillingSupportedSortableArray,
        M extends ConventionalMemorySortableTape, T extends Collection>
    extends ConventionalSpillingSupportedAddressingTape<T>
    implements Array {

    final MemoryBlockAddressArea mAddressArea;
    final M mConventionalMemorySortableTape;
    final C mSpillingSupportedSortableArray;
    /**
     * Under the memory model, a volatile write followed by a volatile read orders the earlier
     * writes for other threads; this pair is what the constructor, mutators and iterator getters
     * rely on.
     */
    volatile boolean mBarrier;

    BaseConventionalSortableArray(int theSpillingBufferSize,
                                  MemoryContext theMemoryContext,
                                  MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                  CollectionFactory<T> theCollectionFactory,
                                  OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory, theOperationTracker);
        mBarrier = true;
        // This comes after the super call because it uses the inherited mMemoryBlockChainFactory.
        // The two abstract factory methods run before subclass field initializers, so
        // implementations must not read their own instance fields. The tape is built first because
        // the spilling array is created around it.
        mAddressArea = new MemoryBlockAddressArea(mMemoryBlockChainFactory);
        mConventionalMemorySortableTape = createMemorySortableTape();
        mSpillingSupportedSortableArray = createSpillingSupportedSortableArray(mConventionalMemorySortableTape, theOperationTracker);
    }

    @Override
    public int createArray() {
        // The area is created before the tape id is obtained. The finally block writes the barrier
        // even if either step throws.
        try {
            mAddressArea.createArea();
            return super.createTape();
        } finally {
            mBarrier = true;
        }
    }

    @Override
    public void append(ByteReader theDataReader) throws IOException {
        // The sortable tape's check runs before any bytes are written; if it throws, nothing is
        // appended and the barrier is not written.
        mConventionalMemorySortableTape.checkIndex();
        super.append(theDataReader);
        mBarrier = true;
    }

    @Override
    public <TT> void append(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException {
        mConventionalMemorySortableTape.checkIndex();
        super.append(theObject, theFactory);
        mBarrier = true;
    }

    @Override
    protected void spillBlob(ByteReader theDataReader) throws IOException {
        mSpillingSupportedSortableArray.spillBlob(theDataReader);
        mBarrier = true;
    }

    @Override
    protected <TT> void spillBlob(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException {
        mSpillingSupportedSortableArray.spillBlob(theObject, theFactory);
        mBarrier = true;
    }

    @Override
    public TapeIterator getTapeIterator() {
        // The volatile read, taken before delegating, pairs with the barrier writes in the
        // mutating methods.
        boolean aBarrier = mBarrier;
        return mSpillingSupportedSortableArray.getTapeIterator();
    }

    @Override
    public TapeIterator createTapeIterator() {
        boolean aBarrier = mBarrier;
        return mSpillingSupportedSortableArray.createTapeIterator();
    }

    @Override
    public void gotoArray(int id) {
        // This calls the parent's gotoTape directly, not the override below, so switching arrays
        // leaves the data chain where the parent put it rather than at the last block.
        super.gotoTape(id);
        mSpillingSupportedSortableArray.gotoId(id);
        mBarrier = true;
    }

    @Override
    public void gotoTape(int theId) {
        super.gotoTape(theId);
        // For any real id, the data chain is moved past the last element; the dummy id keeps the
        // parent's position.
        if (theId != DUMMY_INDEX_ID) {
            gotoLastBlock();
        }
    }

    @Override
    public void dispose(int theId) {
        // Only the parent tape and the address area are released per id; the sortable tape and the
        // spilling array are disposed as a whole.
        super.dispose(theId);
        mAddressArea.dispose(theId);
        mConventionalMemorySortableTape.dispose();
        mSpillingSupportedSortableArray.dispose();
    }

    @Override
    protected void writeDataAddressToAddressSpace(int theBlockIndex, int theOffset) throws IOException {
        // Write, advance by 8, then refresh, so the refresh sees the advanced offset.
        MemoryBlockChain aMemoryBlockChain = mAddressArea.get();
        writeElementAddress(theBlockIndex, theOffset, aMemoryBlockChain);
        stepToNextOffset(aMemoryBlockChain);
        refreshActualBlocks(aMemoryBlockChain);
    }

    @Override
    protected boolean checkAvailableAddressSpace() {
        return checkAvailableAddressSpace(mAddressArea.get());
    }

    @Override
    protected boolean obtainNextBlock(MemoryBlockChain theMemoryBlockChain) {
        // A failed obtainNext returns false and clears no flags. The reset runs only when the
        // chain holds exactly one block after obtaining.
        if (theMemoryBlockChain.obtainNext()) {
            // Delete block index and set "doesn't sorted separately" flag.
            if (theMemoryBlockChain.size() == 1) {
                MemoryBlock aMemoryBlock = theMemoryBlockChain.get(0);
                mConventionalMemorySortableTape.unsetMemoryIndexByte(aMemoryBlock);
                mConventionalMemorySortableTape.unsetMemorySortedSeparatelyByte(aMemoryBlock);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the block index as an int at the current offset and the data offset as an int four
     * bytes later. These eight bytes match the step in stepToNextOffset.
     */
    protected void writeElementAddress(int theBlockIndex, int theOffset, MemoryBlockChain theMemoryBlockChain) {
        MemoryAccessor aMemoryAccessor = theMemoryBlockChain.current();
        int aCurrentBlockOffset = theMemoryBlockChain.currentBlockOffset();
        aMemoryAccessor.putInt(aCurrentBlockOffset, theBlockIndex);
        aMemoryAccessor.putInt(aCurrentBlockOffset + 4, theOffset);
    }

    protected void stepToNextOffset(MemoryBlockChain aMemoryBlockChain) {
        super.stepToNextOffset(aMemoryBlockChain, 8);
    }

    @Override
    protected final void spillTapeToTheDisk() {
        mSpillingSupportedSortableArray.spillToTheDisk();
    }

    protected abstract M createMemorySortableTape();

    protected abstract C createSpillingSupportedSortableArray(M theMemorySortableTape, OperationTracker theOperationTracker);

    /**
     * Positions the data chain after the last element. The length shifted by 3 (times eight) gives
     * the byte count; its bits under the block mask give the offset, and its shift by the block
     * size bit position gives the block index. For example, 5 elements give 40 bytes, which with
     * 16-byte blocks is block 2, offset 8.
     */
    private void gotoLastBlock() {
        long aArrayLength = getLength();
        long aWrittenBytesCount = getSortedBlockBytesCount(aArrayLength);
        int aOffset = Utilities.maskLongPowerOfTwoAsInt(aWrittenBytesCount, blockSizeMask());
        int aBlockIndex = Utilities.divideLongPowerOfTwoAsInt(aWrittenBytesCount, blockSizeBitPosition());
        mDataMemoryBlockChain.setCurrentBlockOffset(aOffset);
        mDataMemoryBlockChain.setCurrentBlock(aBlockIndex);
    }

    private long getSortedBlockBytesCount(long theArrayLength) {
        return Utilities.multiplyLongPowerOfTwoAsLong(theArrayLength, 3);
    }
}

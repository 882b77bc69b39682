/*
 * Compares hash-table elements held in a chain of memory blocks by turning each address into a
 * block index and offset, wrapping that position as a tape element input, and asking a comparator
 * for equality. Two separate input factories build the left and right sides, and both are set to
 * read an element header. Their uniqueness modes can be set together or the right one alone. The
 * ByteReader overload of equal keeps the stored element it last compared, so a caller can fetch it
 * afterwards through getActualInput.
 */
package com.selrobex.memory.structure.impl.hashtable.comparator;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.Utilities;

import java.util.function.Supplier;

public final class MemoryHashComparator implements HashComparator {
    private final boolean mUseBigEndian;
    private boolean mUniquenessMode;
    private final MemoryContext mMemoryContext;
    private final Comparator mDefaultComparator;
    /**
     * Holds the last right-hand input from equal(ByteReader, long). It is null before the first
     * such call and after dispose, and reset leaves it as it is.
     */
    private HashTableTapeElementInput mMemoryInput;
    private final ObjectSupplier<Comparator> mComparatorHolder;
    private final Supplier<MemoryBlockChain> mDataMemoryBlockChainHolder;
    private final HashTableTapeElementInputFactory aLeftMemoryInputFactory;
    private final HashTableTapeElementInputFactory aRightMemoryInputFactory;

    public MemoryHashComparator(Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder, Comparator theDefaultComparator,
                                ObjectSupplier<Comparator> theComparatorHolder, MemoryContext theMemoryContext) {
        mMemoryContext = theMemoryContext;
        mComparatorHolder = theComparatorHolder;
        mDefaultComparator = theDefaultComparator;
        mUseBigEndian = theMemoryContext.isUseBigEndian();

        mDataMemoryBlockChainHolder = theDataMemoryBlockChainHolder;
        aLeftMemoryInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
        aRightMemoryInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
        aLeftMemoryInputFactory.setElementHeader(true);
        aRightMemoryInputFactory.setElementHeader(true);
    }

    @Override
    public boolean equal(long theLeftAddress, long theRightAddress) {
        HashTableTapeElementInput aLeftInput = getInput(theLeftAddress, aLeftMemoryInputFactory);
        HashTableTapeElementInput aRightInput = getInput(theRightAddress, aRightMemoryInputFactory);
        // The comparator is looked up on every call by passing the default one to the holder, so
        // the holder decides which comparator applies at that moment.
        return mComparatorHolder.get(mDefaultComparator).equal(aLeftInput, aRightInput);
    }

    @Override
    public boolean equal(ByteReader theByteReader, long theAddress) {
        // The probe key is read straight from the ByteReader, in the memory context's byte order,
        // rather than from block memory.
        TapeElementInput aLeftInput = aLeftMemoryInputFactory
                .createByteReaderInput(theByteReader, mUseBigEndian);
        HashTableTapeElementInput aRightInput = getInput(theAddress, aRightMemoryInputFactory);
        this.mMemoryInput = aRightInput;
        return mComparatorHolder.get(mDefaultComparator).equal(aLeftInput, aRightInput);
    }

    @Override
    public HashTableTapeElementInput getActualInput() {
        return mMemoryInput;
    }

    @Override
    public void reset() {
        aLeftMemoryInputFactory.reset();
        aRightMemoryInputFactory.reset();
    }

    @Override
    public void setUniquenessMode(boolean theKeyUniqueness) {
        aLeftMemoryInputFactory.setUniquenessMode(theKeyUniqueness);
        aRightMemoryInputFactory.setUniquenessMode(theKeyUniqueness);
        mUniquenessMode = theKeyUniqueness;
    }

    @Override
    public void setRightUniquenessMode(boolean theKeyUniqueness) {
        // Changes only the right factory and leaves mUniquenessMode alone, so getUniquenessMode
        // still reports the last value given to setUniquenessMode.
        aRightMemoryInputFactory.setUniquenessMode(theKeyUniqueness);
    }

    @Override
    public boolean getUniquenessMode() {
        return mUniquenessMode;
    }

    @Override
    public void dispose() {
        this.mMemoryInput = null;
        aLeftMemoryInputFactory.dispose();
        aRightMemoryInputFactory.dispose();
    }

    private HashTableTapeElementInput getInput(long theAddress, HashTableTapeElementInputFactory theMemoryInputFactory) {
        // The chain is taken from the supplier on each lookup rather than cached, so whatever
        // chain the supplier currently returns is the one read.
        MemoryBlockChain aMemoryBlockChain = mDataMemoryBlockChainHolder.get();
        int aBlockSizeMask = mMemoryContext.getBlockSizeMask();
        int aBlockSizeBitPosition = mMemoryContext.getBlockSizeBitPosition();
        // With 65536-byte blocks (bit position 16, mask 0xFFFF), address 0x30010 gives block index
        // 3 and offset 0x10. Note that the factory below takes the offset before the index.
        int aDataLeftBlockIndex = blockIndex(theAddress, aBlockSizeBitPosition);
        int aDataLeftBlockOffset = blockOffset(theAddress, aBlockSizeMask);
        return theMemoryInputFactory.createMemoryInput(aMemoryBlockChain, aDataLeftBlockOffset, aDataLeftBlockIndex);
    }

    private int blockOffset(long theAddress, int theBlockSizeMask) {
        return Utilities.maskLongPowerOfTwoAsInt(theAddress, theBlockSizeMask);
    }

    private int blockIndex(long theAddress, int theBlockSizeBitPosition) {
        return Utilities.divideLongPowerOfTwoAsInt(theAddress, theBlockSizeBitPosition);
    }
}

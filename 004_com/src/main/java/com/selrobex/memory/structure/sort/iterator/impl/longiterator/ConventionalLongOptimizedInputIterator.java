/*
 * Reads a sorted run as a sequence of 16-byte address slots, each holding a data block index, an
 * offset within that block and a long sort key, and steps through them one element at a time. next
 * decodes the current slot and caches its three values. longValue answers from the cached key
 * without reading memory again. getInput and createInput open a tape element input on the data
 * block chain at the cached block and offset. reset must run before the first next, because it
 * loads the element count and rewinds the cursor, and the supplier is asked for the chain again on
 * every reset and createInput.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.sort.iterator.ConventionalLongOptimizedMultiInputIterator;

import java.util.function.Supplier;

import static com.selrobex.memory.util.Utilities.divideIntPowerOfTwoAsInt;
import static com.selrobex.memory.util.Utilities.divideLongPowerOfTwoAsInt;
import static com.selrobex.memory.util.Utilities.log2;
import static com.selrobex.memory.util.Utilities.maskLongPowerOfTwoAsInt;
import static com.selrobex.memory.util.Utilities.multiplyIntPowerOfTwoAsInt;

public final class ConventionalLongOptimizedInputIterator implements ConventionalLongOptimizedMultiInputIterator {

    /**
     * Slots per block is the block size divided by 16, so the mask and bit position split element
     * numbers correctly only when the block size is a power of two; e.g. a 4096-byte block gives
     * 256 slots, mask 255, bit position 8.
     */
    private final int mSlotsPerBlockMask;
    private final int mSlotsPerBlockBitPosition;

    /**
     * mElementsNumber is the next slot to read and mElementsCount is the total loaded by reset;
     * both start at zero, so next returns false until reset has run.
     */
    private long mElementsNumber;
    private long mElementsCount;

    /**
     * Values decoded from the most recent slot; they stay as they are until next succeeds again.
     */
    private int mDataBlockIndex;
    private int mDataBlockOffset;
    private long mDataLong;

    private final MemoryBlockAddressArea mAddressingArea;
    private final Supplier<MemoryBlockChain> mDataMemoryBlockChainHolder;

    private final TapeElementInputFactory<TapeElementInput> mTapeElementInputFactory;

    public ConventionalLongOptimizedInputIterator(final Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier, final MemoryBlockAddressArea theAddressingArea, final MemoryContext theMemoryContext) {
        mAddressingArea = theAddressingArea;
        mDataMemoryBlockChainHolder = theDataMemoryBlockChainSupplier;
        mTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext);

        final int aSlotsPerBlockCount = divideIntPowerOfTwoAsInt(theMemoryContext.getBlockSize(), 4);
        mSlotsPerBlockMask = aSlotsPerBlockCount - 1;
        mSlotsPerBlockBitPosition = log2(aSlotsPerBlockCount);
    }

    @Override
    public boolean next(final int theInputId) {
        if (mElementsNumber >= mElementsCount) {
            return false;    // no more elements
        }
        // Element 300 with 256 slots per block lands in address block 300 >> 8 = 1, at byte offset
        // (300 & 255) * 16 = 704.
        final int aAddressBlockIndex = divideLongPowerOfTwoAsInt(mElementsNumber, mSlotsPerBlockBitPosition);
        final int aAddressBlockOffset = multiplyIntPowerOfTwoAsInt(maskLongPowerOfTwoAsInt(mElementsNumber, mSlotsPerBlockMask), 4);
        final MemoryBlock aMemoryBlock = mAddressingArea.getMemoryBlock(aAddressBlockIndex);
        // Slot layout: the data block index is an int at +0, the data offset an int at +4, and the
        // key a long at +8.
        mDataBlockIndex = aMemoryBlock.getInt(aAddressBlockOffset);
        mDataBlockOffset = aMemoryBlock.getInt(aAddressBlockOffset + 4);
        mDataLong = aMemoryBlock.getLong(aAddressBlockOffset + 8);
        mElementsNumber++;
        return true;
    }


    /**
     * This iterator serves a single input, so the input id and offset are not used and the key
     * cached by next is returned.
     */
    @Override
    public long longValue(final int theInputId, final int theOffset) {
        return mDataLong;
    }

    @Override
    public TapeElementInput getInput(final int theInputId) {
        return createInput(theInputId, mTapeElementInputFactory);
    }

    @Override
    public TapeElementInput createInput(final int theInputId, final TapeElementInputFactory<TapeElementInput> theATapeElementInputFactory) {
        return theATapeElementInputFactory.createMemoryInput(mDataMemoryBlockChainHolder.get(), mDataBlockOffset, mDataBlockIndex);
    }

    /**
     * When the supplier yields null, only the cursor is rewound and the count from the previous
     * reset stays in place.
     */
    @Override
    public void reset() {
        mTapeElementInputFactory.reset();
        mElementsNumber = 0;
        if (mDataMemoryBlockChainHolder.get()!=null) {
            mElementsCount = mDataMemoryBlockChainHolder.get().getMemoryElementsCount();
        }
    }

    @Override
    public void dispose() {
        mTapeElementInputFactory.dispose();
    }

}

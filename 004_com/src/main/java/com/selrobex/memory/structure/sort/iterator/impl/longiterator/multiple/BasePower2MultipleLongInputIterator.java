/*
 * Walks a block chain of fixed-size slots, one per element, where the slot size is 2 raised to the
 * power returned by slotSizeBitPosition. next turns the element number into a block index and a
 * byte offset, stores both and advances. longValue then reads a long at that offset plus the
 * caller's offset. reset from the base class must run first to load the element count.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;

import java.util.function.Supplier;

import static com.selrobex.memory.util.Utilities.divideIntPowerOfTwoAsInt;
import static com.selrobex.memory.util.Utilities.divideLongPowerOfTwoAsInt;
import static com.selrobex.memory.util.Utilities.log2;
import static com.selrobex.memory.util.Utilities.maskLongPowerOfTwoAsInt;
import static com.selrobex.memory.util.Utilities.multiplyIntPowerOfTwoAsInt;

abstract class BasePower2MultipleLongInputIterator extends BaseMemoryMultipleLongInputIterator {

    private final int mSlotsPerBlockMask;
    private final int mSlotsPerBlockBitPosition;

    protected int mElementOffset;
    protected MemoryBlock mMemoryBlock;

    BasePower2MultipleLongInputIterator( 
  		final Supplier<MemoryBlockChain> theTapeArea,
        final MemoryContext theMemoryContext) {
        super(theTapeArea);
        // slotSizeBitPosition is called from the constructor before subclass fields are set, so
        // overrides must return a constant, as the shown subclasses do. E.g. a 4096-byte block
        // with 32-byte slots (5) gives 128 slots, mask 127, bit position 7.
        final int aSlotsPerBlockCount = divideIntPowerOfTwoAsInt(theMemoryContext.getBlockSize(), slotSizeBitPosition());
        mSlotsPerBlockMask = aSlotsPerBlockCount - 1;
        mSlotsPerBlockBitPosition = log2(aSlotsPerBlockCount);
    }

    @Override
    public boolean next(final int theInputId) {
        if (mElementsNumber >= mElementsCount) {
            return false;    // no more elements
        }
        // Element 130 with 128 slots of 32 bytes: block 130 >> 7 = 1 and offset (130 & 127) << 5 =
        // 64.
        mElementOffset = getBlockOffset(mElementsNumber);
        mMemoryBlock = mTapeArea.get().get(getBlockIndex(mElementsNumber));
        mElementsNumber++;
        return true;
    }

    /**
     * theOffset selects a long within the slot, e.g. 8 for the second long of a 16-byte slot; it
     * is not checked against the slot size.
     */
    @Override
    public long longValue(final int theInputId, final int theOffset) {
        return mMemoryBlock.getLong(mElementOffset + theOffset);
    }

    protected int getBlockIndex(final long theElementsNumber) {
        return divideLongPowerOfTwoAsInt(theElementsNumber, mSlotsPerBlockBitPosition);
    }

    protected int getBlockOffset(final long theElementsNumber) {
        return multiplyIntPowerOfTwoAsInt(maskLongPowerOfTwoAsInt(theElementsNumber, mSlotsPerBlockMask), slotSizeBitPosition());
    }

    protected abstract int slotSizeBitPosition();
}

package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.util.Utilities;

import java.util.function.Supplier;

/**
 * Memory iterator over elements of three longs. The 24-byte elements lie one after the other in the
 * chain's byte addresses (element i at byte i * 24), so an element may span two blocks; each of its
 * 8-byte-aligned longs lies in one block.
 */
public final class TripleLongInputIterator extends BaseMemoryMultipleLongInputIterator {

    private static final int ELEMENT_SIZE = 24;

    private final int mBlockSizeMask;
    private final int mBlockSizeBitPosition;

    private long mElementAddress;

    public TripleLongInputIterator(final Supplier<MemoryBlockChain> theTapeArea, final MemoryContext theMemoryContext) {
        super(theTapeArea);
        mBlockSizeMask = theMemoryContext.getBlockSizeMask();
        mBlockSizeBitPosition = theMemoryContext.getBlockSizeBitPosition();
    }

    @Override
    public boolean next(final int theInputId) {
        if (mElementsNumber >= mElementsCount) {
            return false;    // no more elements
        }
        mElementAddress = mElementsNumber * ELEMENT_SIZE;
        mElementsNumber++;
        return true;
    }

    /**
     * @param theOffset byte offset of the long in the element: 0, 8 or 16
     */
    @Override
    public long longValue(final int theInputId, final int theOffset) {
        final long aAddress = mElementAddress + theOffset;
        return mTapeArea.get()
                        .get(Utilities.getIndex(aAddress, mBlockSizeBitPosition))
                        .getLong(Utilities.getOffset(aAddress, mBlockSizeMask));
    }
}

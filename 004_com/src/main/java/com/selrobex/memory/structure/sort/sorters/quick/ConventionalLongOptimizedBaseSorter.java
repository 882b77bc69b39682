/*
 * Sorts fixed 16-byte slots by a long key and, on a tie, can fall back to comparing the full
 * elements the slots point at. readCurrent in the long base caches the pivot's key and its block
 * index and offset. compare checks the key first. Only when the keys are equal and the comparator
 * reports itself inlined does it build two tape element inputs, one for the slot and one for the
 * pivot, over the data chain taken from the supplier, and let the comparator decide. dispose
 * releases the base first and then both input factories.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;

import java.util.function.Supplier;

abstract class ConventionalLongOptimizedBaseSorter<S> extends LongOptimizedBaseSorter<S> {
    private final TapeElementInputFactory mLeftTapeElementInputFactory;
    private final TapeElementInputFactory mRightTapeElementInputFactory;
    private final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;

    ConventionalLongOptimizedBaseSorter(MemoryContext theMemoryContext,
                                        Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier,
                                        MemoryBlockChainFactory theMemoryBlockChainFactory) {
        // Fixed layout: 16-byte slots (2^4, hence bit position 4) with the long key at byte 8,
        // while bytes 0 and 4 hold the block index and block offset read by blockIndexAtAddress
        // and blockOffsetAtAddress.
        this(16, 4, 8, theMemoryContext, theDataMemoryBlockChainSupplier,
                theMemoryBlockChainFactory);
    }

    private ConventionalLongOptimizedBaseSorter(int theSlotSize, int theSlotSizeBitPosition, int theLongValueOffset,
                                                MemoryContext theMemoryContext,
                                                Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier,
                                                MemoryBlockChainFactory theMemoryBlockChainFactory) {
        super(theSlotSize, theSlotSizeBitPosition, theLongValueOffset);
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;
        // The left and right inputs come from separate factories, one used for the slot being
        // compared and one for the pivot.
        mLeftTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext,
                theMemoryBlockChainFactory);
        mRightTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext,
                theMemoryBlockChainFactory);
    }

    @Override
    protected int compare(long theIndex) {
        int aResult = mComparator.compare(longValue(theIndex), mPivotLongValue);
        // Any non-zero key result, or a tie with a non-inlined comparator, is returned as is,
        // without touching the data chain.
        if ((aResult == 0) && mComparator.isInlined()) {
            MemoryBlockChain aMemoryBlockChain = mDataMemoryBlockChainSupplier.get();
            long aAddress = addressOfIndex(theIndex);
            // The slot's own block index and offset locate its element in the data chain, and the
            // pivot's pair was stored earlier by readCurrent.
            int aBlockIndex = blockIndexAtAddress(aAddress);
            int aBlockOffset = blockOffsetAtAddress(aAddress);
            TapeElementInput aLeftTapeElementInput = mLeftTapeElementInputFactory.createMemoryInput
                    (aMemoryBlockChain, aBlockOffset, aBlockIndex);
            TapeElementInput aRightTapeElementInput = mRightTapeElementInputFactory.createMemoryInput
                    (aMemoryBlockChain, mPivotBlockOffset, mPivotBlockIndex);
            return mComparator.compare(aLeftTapeElementInput, aRightTapeElementInput);
        }
        return aResult;
    }

    @Override
    public void dispose() {
        // Base disposal runs first, then both input factories are disposed.
        super.dispose();
        mLeftTapeElementInputFactory.dispose();
        mRightTapeElementInputFactory.dispose();
    }
}

/*
 * Reads elements from memory through an address chain in which each slot holds an int block index
 * followed by an int offset. Each hasNext reads one slot, builds an input pointing into the data
 * chain, caches it and advances; next only returns that cached input, so hasNext must come before
 * each next. mCurrentAddress is a byte offset into the address chain, and -1 means exhausted.
 * mLastAddress, the end of the table, is recomputed from the data chain's element count on every
 * gotoAddress.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.accessor.MemoryBlockChainByteReaderWriterImpl;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.iterator.ConventionalAddressableTapeIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Class represents addressable conventional iterator over memory
 */
public final class ConventionalMemoryAddressableTapeIterator extends BaseConventionalTapeIterator<TapeElementInput> implements ConventionalAddressableTapeIterator<TapeElementInput> {

    /**
     * mSlotSize is the byte step per slot. The end test uses equality, so stepping by mSlotSize
     * from the start address must land exactly on the end derived from mSlotSizeBitPosition.
     */
    private final int mSlotSize;
    private long mLastAddress;
    private long mCurrentAddress;
    private final int mSlotSizeBitPosition;
    private final MemoryBlockChainByteReaderWriter mAddressAccessor;
    private final TapeElementInputFactory mTapeElementInputFactory;
    private final Supplier<MemoryBlockChain> mMemoryBlockChainHolder;

    public ConventionalMemoryAddressableTapeIterator(MemoryContext theMemoryContext, Supplier<MemoryBlockChain> theAddressObjectSupplier,
                                                     Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier, int theSlotSize, int theSlotSizeBitPosition) {
        mSlotSize = theSlotSize;
        mSlotSizeBitPosition = theSlotSizeBitPosition;
        mMemoryBlockChainHolder = theMemoryBlockChainObjectSupplier;

        mAddressAccessor = new MemoryBlockChainByteReaderWriterImpl(theAddressObjectSupplier, theMemoryContext);
        mTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext);
        // The constructor only sets the address to 0; mLastAddress stays 0, so hasNext returns
        // false until gotoAddress sets a real end.
        reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext0() {
        if (mCurrentAddress == -1 || mCurrentAddress == mLastAddress) {
            return false;
        }

        int aIndex;
        int aOffset;
        try {
            // Reads the block index before the offset; the factory then receives them as offset
            // first, index second.
            mAddressAccessor.setPosition(mCurrentAddress);
            aIndex = mAddressAccessor.readInt();
            aOffset = mAddressAccessor.readInt();
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }

        // The supplier is asked for the chain on each read, so the data chain current at that
        // moment is used.
        MemoryBlockChain aMemoryBlockChain = mMemoryBlockChainHolder.get();
        mTapeElementInput = mTapeElementInputFactory.createMemoryInput(aMemoryBlockChain, aOffset, aIndex);

        // Advancing here means each hasNext call consumes one slot.
        setNextAddress();
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TapeElementInput next0() {
        return mTapeElementInput;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void gotoAddress(long theAddress) {
        mCurrentAddress = theAddress;
        // With 10 elements and a bit position of 3, the end address is 80; gotoAddress(-1) stops
        // iteration at once.
        mLastAddress = Utilities.multiplyLongPowerOfTwoAsLong(mMemoryBlockChainHolder.get().getTotalElementsCount(), mSlotSizeBitPosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset0() {
        // Only the address is rewound; the end computed by the last gotoAddress is kept.
        mCurrentAddress = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void close0() {
        reset0();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose0() {
        reset0();
        mTapeElementInputFactory.dispose();
    }

    private void setNextAddress() {
        // With slot size 8 and end 80, address 72 steps to 80 and becomes -1, so the next hasNext
        // returns false.
        mCurrentAddress += mSlotSize;
        if (mCurrentAddress == mLastAddress) {
            mCurrentAddress = -1;
        }
    }
}

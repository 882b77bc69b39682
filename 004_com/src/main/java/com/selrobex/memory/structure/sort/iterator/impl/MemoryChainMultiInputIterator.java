package com.selrobex.memory.structure.sort.iterator.impl;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.sort.iterator.ConventionalMultiInputIterator;
import com.selrobex.memory.util.Utilities;

import java.util.function.Supplier;

/**
 * The class represents convenient realization of {@link ConventionalMultiInputIterator} working on data directly from {@link MemoryBlockChain}.
 * Dependency of class is {@link MemoryContext} for provision of working memory data.
 */
public final class MemoryChainMultiInputIterator implements ConventionalMultiInputIterator {

    /**
     * Current data block offset;
     */
    private int mDataBlockOffset;
    /**
     * Actual length of data block in current data block chain;
     */
    private final int mBlockSize;
    /**
     * Mask of block size, used to get offset inside a data block;
     */
    private final int mBlockSizeMask;
    /**
     * Holder of data memory block chain areas.
     */
    private final Supplier<MemoryBlockChain> mDataMemoryBlockChainHolder;
    /**
     * Stores current data block chain;
     */
    private MemoryBlockChain mDataMemoryBlockChain;
    /**
     * The bit position of the block size, used as the shift that turns a position past the block
     * end into a count of whole blocks.
     */
    private final int mBlockSizeLog2;
    /**
     * Current input of data iteration;
     */
    private TapeElementInput mTapeElementInput;
    /**
     * Factory of {@link TapeElementInput}
     */
    private final TapeElementInputFactory mTapeElementInputFactory;
    /**
     * Current number of unprocessed memory input elements;
     */
    private long mElementsCount;
    /**
     * Index of current memory block input;
     */
    private int mDataBlockIndex;

    /**
     * Constructor creates iterator with certain data holder and memory context.
     * @param theDataMemoryBlockChainHolder holds and provides current data memory chain;
     * @param theMemoryContext which current data belongs to;
     */
    public MemoryChainMultiInputIterator(final Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder, final MemoryContext theMemoryContext) {
        mBlockSize = theMemoryContext.getBlockSize();
        mBlockSizeMask = theMemoryContext.getBlockSizeMask();
        mBlockSizeLog2 = theMemoryContext.getBlockSizeBitPosition();
        mDataMemoryBlockChainHolder = theDataMemoryBlockChainHolder;
        mTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next(final int theInputId) {
        if (mElementsCount <= 0) {
            return false;
        }
        --mElementsCount;
        // The input is created at the current position before stepping, so after next the held
        // input refers to the element just passed over.
        mTapeElementInput = createInput(0, mTapeElementInputFactory);
        // The long length keeps the sum from overflowing int before it is split into block and
        // offset.
        step(mTapeElementInput.getElementLength() + 8L); // + 8 to skip additional records, that service field;
        return true;
    }

    /**
     * {@inheritDoc}
     * Note, this implementation does not use parameter {@code theInputId} as its convenient if concrete iterator has only one input, which it is;
     */
    @Override
    public TapeElementInput createInput(final int theInputId, final TapeElementInputFactory theATapeElementInputFactory) {
        // The new input replaces the held one, so a later getInput or takeInput sees it even when
        // another factory built it.
        final TapeElementInput aTapeElementInput = theATapeElementInputFactory.createMemoryInput(mDataMemoryBlockChain, mDataBlockOffset, mDataBlockIndex);
        mTapeElementInput = aTapeElementInput;
        return aTapeElementInput;
    }

    /**
     * {@inheritDoc}
     * Note, this implementation does not use parameter {@code theInputId} as its convenient if concrete iterator has only one input, which it is;
     */
    @Override
    public TapeElementInput getInput(final int theInputId) {
        final TapeElementInput aTapeElementInput = mTapeElementInput;
        if (aTapeElementInput == null) {
            return createInput(theInputId, mTapeElementInputFactory);
        }
        // The held input is rewound, so repeated calls read the same element from its start.
        aTapeElementInput.reset();
        return aTapeElementInput;
    }

    //
    // As it has one private core input field, its obviously not the best solution to do this in iterator implementation,
    // as consumer of this iterator may not be know about such logic or see MemoryChainMultiInputIterator as memory input.

    /**
     * {@inheritDoc}
     * Note, this implementation does not use parameter {@code theInputId} as its convenient if concrete iterator has only one input, which it is;
     */
    @Override
    public TapeElementInput takeInput(final int theInputId) {
        final TapeElementInput aTapeElementInput = mTapeElementInput;
        if (aTapeElementInput != null) {
            return aTapeElementInput;
        }
        throw new IllegalStateException("No input for take");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        mDataBlockIndex = 0;
        mDataBlockOffset = 0;
        // The chain is fetched again on every reset, so a chain replaced in the holder is picked
        // up here. If the holder yields null, the element count is not reloaded.
        mDataMemoryBlockChain = mDataMemoryBlockChainHolder.get();
        if (mDataMemoryBlockChain != null) {
            mElementsCount = mDataMemoryBlockChain.getMemoryElementsCount();
        }
        mTapeElementInput = null;
        mTapeElementInputFactory.reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        reset();
        mTapeElementInputFactory.dispose();
    }

    /**
     * Method performs step of {@code theLength} on {@link MemoryChainMultiInputIterator#mDataBlockOffset} in certain block chain area.
     *
     * @param theLength on which {@link MemoryChainMultiInputIterator#mDataBlockOffset} should be step;
     */
    protected void step(final long theLength) {
        // The int offset is widened to long before adding, so large lengths do not wrap.
        final long next = mDataBlockOffset + theLength;
        // This is the fast path: the step stays inside the current block and the block index is
        // unchanged.
        if (next < mBlockSize) {
            mDataBlockOffset = (int) next;
            return;
        }
        // The offset keeps the remainder within a block and the index advances by the whole-block
        // count. With a block size of 4096, offset 4000 and length 200, the sum 4200 gives offset
        // 104 and moves one block forward.
        mDataBlockOffset = Utilities.maskLongPowerOfTwoAsInt(next, mBlockSizeMask);
        mDataBlockIndex += Utilities.divideLongPowerOfTwoAsInt(next, mBlockSizeLog2);
    }
}

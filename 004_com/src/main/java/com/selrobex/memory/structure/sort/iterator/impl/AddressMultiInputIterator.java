package com.selrobex.memory.structure.sort.iterator.impl;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.sort.iterator.GenericMultiInputIterator;
import com.selrobex.memory.util.Utilities;

import java.util.function.Supplier;

/**
 * The class represents realization of {@link ConventionalMultiInputIterator} working on data from memory blocks.
 * Addressing data works on certain structure that represents links to data in memory blocks.
 */
public class AddressMultiInputIterator implements GenericMultiInputIterator {

    /**
     * Addressing data works on certain structure that represents links to data in memory blocks.
     */
    private final MemoryBlockAddressArea mAddressingArea;
    /**
     * Holder of data memory block chain areas.
     */
    private final Supplier<MemoryBlockChain> mDataMemoryBlockChainHolder;
    /**
     * Factory of {@link TapeElementInput}
     */
    private final TapeElementInputFactory<TapeElementInput> mTapeElementInputFactory;
    /**
     * Storage of data block indexes for every iterating input;
     */
    private int[] mDataBlockIndexes;
    /**
     * Storage of data block offsets for every iterating input;
     */
    private int[] mDataBlockOffsets;
    /**
     * Storage of address block offsets for every iterating input;
     */
    private int[] mAddressBlockOffsets;
    /**
     * Current amount of iterating inputs;
     */
    protected int mInputsCount;

    /**
     * Constructor initialize iterator with certain links of {@link MemoryBlockChain}
     * and certain instance of {@link MemoryContext}
     * @param theDataMemoryBlockChainHolder holder of Memory data;
     * @param theAddressingArea of memory data;
     * @param theMemoryContext current memory context;
     */
    public AddressMultiInputIterator(final Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder, final MemoryBlockAddressArea theAddressingArea, final MemoryContext theMemoryContext) {
        // The iterator cannot report inputs or advance until reset has sized the per-input arrays
        // from the address chain.
        mAddressingArea = theAddressingArea;
        mDataMemoryBlockChainHolder = theDataMemoryBlockChainHolder;
        mTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int availableInputsCount() {
        return mInputsCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next(final int theInputId) {
        final int aOffset = mAddressBlockOffsets[theInputId];
        final MemoryBlockChain aMemoryBlockChain = mAddressingArea.get();
        final MemoryBlock aMemoryBlock = aMemoryBlockChain.get(theInputId);
        // Each address block serves one input, and the input id is the block index. Only the last
        // block is partly filled, up to the chain's current offset. Earlier blocks are read to
        // their full size.
        final int aLimit = (theInputId == aMemoryBlockChain.getActualBlocksCount() - 1) ? aMemoryBlockChain.currentBlockOffset() : aMemoryBlock.getBlockSize();
        // When the address offset reaches the limit, the per-input positions are left unchanged
        // and the input is exhausted.
        if (aOffset >= aLimit) {
            return false;
        }
        handleOffset(aOffset, theInputId, aMemoryBlock);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TapeElementInput createInput(final int theInputId, final TapeElementInputFactory theATapeElementInputFactory) {
        // The input is built from the data position recorded by the last next for this id. Calling
        // this before any next uses whatever the arrays already hold.
        return theATapeElementInputFactory.createMemoryInput(mDataMemoryBlockChainHolder.get(), mDataBlockOffsets[theInputId], mDataBlockIndexes[theInputId]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TapeElementInput getInput(final int theInputId) {
        // No input is kept, so every call builds a new one from the stored data position.
        return createInput(theInputId, mTapeElementInputFactory);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        final MemoryBlockChain aMemoryBlockChain = mAddressingArea.get();
        if (aMemoryBlockChain == null) {
            // If there is no address chain, the input count and arrays from the previous reset
            // stay in place.
            return;
        }
        // Inputs are capped by both the number of blocks in use and the chain size, so every id
        // below the count has an address block.
        mInputsCount = Math.min(aMemoryBlockChain.getActualBlocksCount(), aMemoryBlockChain.size());
        mDataBlockIndexes = Utilities.ensureArray(mInputsCount, mDataBlockIndexes, 0);
        mDataBlockOffsets = Utilities.ensureArray(mInputsCount, mDataBlockOffsets, 0);
        mAddressBlockOffsets = Utilities.ensureArray(mInputsCount, mAddressBlockOffsets, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        reset();
        // Reset runs first, so the factory is disposed only after the iterator state has been
        // rebuilt.
        mTapeElementInputFactory.dispose();
    }

    /**
     * Method fetching data index and data offset from certain position {@code theOffset} in {@code theMemoryBlock}
     * that should be initialized with memory block chain area, received from address area iterator by {@link MemoryBlockChain#get(int)}.
     * @param theOffset in {@code theMemoryBlock} which contains links on data;
     * @param theInputId of iterating input which address data is handling;
     * @param theMemoryBlock which contains links on data;
     */
    protected void handleOffset(final int theOffset, final int theInputId, final MemoryBlock theMemoryBlock) {
        // An address slot holds a 4-byte data block index followed by a 4-byte offset within that
        // block.
        final int aDataBlockIndex = theMemoryBlock.getInt(theOffset);
        final int aDataBlockOffset = theMemoryBlock.getInt(theOffset + 4);
        mDataBlockIndexes[theInputId] = aDataBlockIndex;
        mDataBlockOffsets[theInputId] = aDataBlockOffset;
        // The step is slotSize, not 8, so subclasses with wider slots skip their extra bytes while
        // keeping the first 8-byte layout. For example, an address block of 64 bytes holds 8
        // default slots.
        mAddressBlockOffsets[theInputId] += slotSize();
    }

    /**
     * Method returns size of data slot, which is link on data;
     * @return size of data slot;
     */
    protected int slotSize() {
        // Subclasses storing more per link must return at least 8, since handleOffset always reads
        // two ints.
        return 8;
    }
}

/*
 * Walks the elements that the current memory block chain holds in memory. It uses input 0 of a
 * memory-chain multi-input iterator built on the chain supplier. It counts itself in the shared
 * iterator counter from construction until dispose0.
 */
package com.selrobex.memory.structure.impl.array.iterator;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.iterator.ConventionalMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.MemoryChainMultiInputIterator;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Memory iterator.
 */
public final class MemoryTapeIterator extends BaseConventionalTapeIterator {

    /**
     * Memory chain multi input iterator.
     */
    private final ConventionalMultiInputIterator mMemoryChainMultiInputIterator;
    /**
     * The counter of currently active iterators.
     */
    private final AtomicInteger mIteratorCounter;

    /**
     * Constructor.
     * @param theMemoryContext the memory context
     * @param theDataMemoryBlockChainHolder the memory block chain holder
     * @param theIteratorCounter the iterator counter
     */
    public MemoryTapeIterator(MemoryContext theMemoryContext,
                                Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder,
                                AtomicInteger theIteratorCounter) {
        this.mIteratorCounter = theIteratorCounter;
        mMemoryChainMultiInputIterator = new MemoryChainMultiInputIterator(theDataMemoryBlockChainHolder, theMemoryContext);
        theIteratorCounter.incrementAndGet();
    }

    @Override
    protected boolean hasNext0() {
        if (mMemoryChainMultiInputIterator.next(0)) {
            // Each element is taken from input 0 and cached for next0, which returns it without
            // advancing.
            mTapeElementInput = mMemoryChainMultiInputIterator.takeInput(0);
            return true;
        }
        return false;
    }

    @Override
    protected TapeElementInput next0() {
        return mTapeElementInput;
    }

    @Override
    protected void reset0() {
        // The cached element is cleared so next0 holds nothing from the previous pass.
        mTapeElementInput = null;
        mMemoryChainMultiInputIterator.reset();
    }

    @Override
    protected void close0() throws IOException {
        // Closing only resets; the inner multi-input iterator is kept until dispose0 releases it.
        reset0();
    }

    @Override
    protected void dispose0() {
        mMemoryChainMultiInputIterator.dispose();
        // This matches the increment in the constructor.
        mIteratorCounter.decrementAndGet();
    }
}

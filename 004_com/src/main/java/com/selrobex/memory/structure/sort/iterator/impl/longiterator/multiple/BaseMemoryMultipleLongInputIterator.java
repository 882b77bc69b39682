/*
 * Holds the cursor shared by in-memory long iterators: the number of elements already read and the
 * element total taken from the supplied block chain.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

import java.util.function.Supplier;

abstract class BaseMemoryMultipleLongInputIterator implements LongMultiInputIterator {

    protected long mElementsNumber;
    protected long mElementsCount;

    protected final Supplier<MemoryBlockChain> mTapeArea;

    BaseMemoryMultipleLongInputIterator(
  		final Supplier<MemoryBlockChain> theTapeArea) {
        mTapeArea = theTapeArea;
    }

    @Override
    public abstract boolean next(final int theInputId);

    @Override
    public void reset() {
        mElementsNumber = 0;
        if( mTapeArea.get() != null) {
            mElementsCount = mTapeArea.get().getMemoryElementsCount();
        }
    }
}

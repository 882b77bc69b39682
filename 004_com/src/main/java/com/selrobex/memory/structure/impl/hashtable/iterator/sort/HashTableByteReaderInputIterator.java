/*
 * Serves a single hash slot read through a HashTableSlotByteReader, together with its data read
 * from a ByteReader taken from a supplier. next returns true at most once between resets, so the
 * iterator yields one input. It yields none when reset finds the context's partition id equal to
 * Utilities.DUMMY_INDEX. Input ids are ignored throughout.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.sort;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.impl.hashtable.source.HashTableSlotByteReader;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.util.Utilities;

/**
 * Hash table single byte reader input {@link HashTableMultiInputIterator iterator}.
 */
public final class HashTableByteReaderInputIterator implements ConventionalHashTableMultiInputIterator {

    /**
     * True once the single slot has been offered, or set by reset when there is no partition;
     * while true, next returns false.
     */
    private boolean mRecordMatching;

    private final MemoryContext mMemoryContext;

    private final ObjectSupplier<ByteReader> mReaderObjectSupplier;

    private final ConventionalHashTableContext mHashTableContext;

    private final HashTableSlotByteReader mHashTableSlotByteReader;

    private final HashTableTapeElementInputFactory mTapeElementInputFactory;

    /**
     * Slot input cached by createInput; getInput resets and reuses it.
     */
    private HashTableTapeElementInput mTapeElementInput;

    public HashTableByteReaderInputIterator(final MemoryContext theMemoryContext,
                                            final ConventionalHashTableContext theHashTableContext,
                                            final ObjectSupplier<ByteReader> theReaderObjectSupplier,
                                            final HashTableSlotByteReader theHashTableSlotByteReader) {
        mMemoryContext = theMemoryContext;
        mHashTableContext = theHashTableContext;
        mReaderObjectSupplier = theReaderObjectSupplier;
        mHashTableSlotByteReader = theHashTableSlotByteReader;
        mTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
        // Inputs from this factory, both slot and data inputs, are read without an element header
        // and in uniqueness mode.
        mTapeElementInputFactory.setElementHeader(false);
        mTapeElementInputFactory.setUniquenessMode(true);
    }

    @Override
    public boolean next(final int theInputId) {
        if (mRecordMatching) {
            return false;
        }
        mRecordMatching = true;
        return true;
    }

    @Override
    public HashTableTapeElementInput getInput(final int theInputId) {
        final HashTableTapeElementInput aTapeElementInput = mTapeElementInput;
        if (aTapeElementInput == null) {
            // The first call after reset builds the input; later calls reset the cached object and
            // return it again.
            return createInput(theInputId, mTapeElementInputFactory);
        }
        aTapeElementInput.reset();
        return aTapeElementInput;
    }

    @Override
    public HashTableTapeElementInput createInput(final int theInputId,
                                                 final HashTableTapeElementInputFactory theTapeElementInputFactory) {
        final HashTableTapeElementInput aTapeElementInput = theTapeElementInputFactory
                .createByteReaderInput(mHashTableSlotByteReader, mMemoryContext.isUseBigEndian());
        // Cached whichever factory built it, so a later getInput returns this object.
        mTapeElementInput = aTapeElementInput;
        return aTapeElementInput;
    }

    @Override
    public HashTableTapeElementInput getDataInput(final int theInputId) {
        // Builds a new input on each call from the reader currently held by the supplier.
        return mTapeElementInputFactory
                .createByteReaderInput(mReaderObjectSupplier.get(), mMemoryContext.isUseBigEndian());
    }

    @Override
    public void reset() {
        mTapeElementInput = null;
        // A DUMMY_INDEX partition id marks that there is no partition, so next fails from the
        // first call.
        mRecordMatching = mHashTableContext.getPartitionId() == Utilities.DUMMY_INDEX;
    }

    @Override
    public void dispose() {
        reset();
        // Clears the supplied reader so the supplier holds no reader after disposal.
        mReaderObjectSupplier.set(null);
        mTapeElementInputFactory.dispose();
    }
}

/*
 * Walks the slots of the current partition block in slot order, reading each slot as one 8-byte
 * long. The number of slots comes from an open-addressing table that is rebound to the supplied
 * block on every next(), so it follows whatever block the holder returns at that moment. reset()
 * must run before the first next(); longValue() then reads the long at slot × 8. For example, with
 * a slot count of 3, next() lands on slots 0, 1 and 2 and then returns false.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.sort;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.hashtable.openaddressing.LongOpenAddressingTableImpl;
import com.selrobex.memory.structure.openaddressing.OpenAddressingTable;
import com.selrobex.memory.structure.sort.iterator.LongOptimizedMultiInputIterator;
import com.selrobex.memory.util.Utilities;

public final class LongHashSetMemoryIterator implements LongOptimizedMultiInputIterator {

    private final OpenAddressingTable<MemoryBlock> mOpenAddressingTable;

    private final ObjectSupplier<MemoryBlock> mPartitionHolder;

    private int mAddressBlockOffsets;

    public LongHashSetMemoryIterator(final ObjectSupplier<MemoryBlock> thePartitionHolder,
                                     final MemoryContext theMemoryContext) {
        mPartitionHolder = thePartitionHolder;

        // The table is only used to read the slot count of the block; the block size is passed as
        // its capacity.
        mOpenAddressingTable = new LongOpenAddressingTableImpl(theMemoryContext.getBlockSize());
    }

    @Override
    public long longValue(final int theInputId,
                          final int theOffset) {
        // The slot index is turned into a byte offset, so slot 2 reads the long at offset 16.
        return mPartitionHolder.get().getLong(getSlotAddress(mAddressBlockOffsets));
    }

    @Override
    public boolean next(final int theInputId) {
        // Rebinding before the bound check makes the count come from the block held now, not from
        // one seen earlier.
        mOpenAddressingTable.setMemoryAccessor(mPartitionHolder.get());
        if (mAddressBlockOffsets >= mOpenAddressingTable.getSlotsCount() - 1) {
            return false;
        }
        mAddressBlockOffsets++;
        return true;
    }

    @Override
    public void reset() {
        // The position starts one before slot 0 so that the first next() moves onto slot 0.
        mAddressBlockOffsets = -1;
    }

    private int getSlotAddress(final int theAddressBlockSlot) {
        // each slot holds one 8-byte long, so the address is slot << 3
        return Utilities.multiplyIntPowerOfTwoAsInt(theAddressBlockSlot, 3);
    }
}

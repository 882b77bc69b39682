/*
 * Gives the sorters direct access to one MemoryBlock: it reads keys with getInt and getLong at
 * byte addresses and swaps two slots through the one-slot buffer.
 */
package com.selrobex.memory.structure.sort.sorters.quick.accessor;

import com.selrobex.memory.memoryblock.MemoryBlock;

public final class MemoryBlockAccessor extends SourceAccessor<MemoryBlock> {

    public MemoryBlockAccessor(final int theSlotSize) {
        super(theSlotSize);
    }

    @Override
    public int readInt(final long theAddress) {
        return mSourceAccessor.getInt(theAddress);
    }

    @Override
    public long readLong(final long theAddress) {
        return mSourceAccessor.getLong(theAddress);
    }

    @Override
    public void swap(final long theAddress1, final long theAddress2) {
        // Slot 2 is saved before the copy overwrites it, then placed at address 1, so both slots'
        // bytes survive the exchange.
        mSourceAccessor.copyToByteArray(theAddress2, mTemporaryBuffer, 0, mSlotSize);

        //should use memory buffer Copy (notwithstanding memory buffer size limits)
        mSourceAccessor.copyMemory(theAddress1, theAddress2, mSlotSize);

        mSourceAccessor.copyFromByteArray(mTemporaryBuffer, 0, theAddress1, mSlotSize);
    }
}

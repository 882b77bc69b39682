/*
 * Adapts a MemoryBlockChainByteReaderWriter to the sorters' accessor contract by seeking before
 * every read or write. IOException is turned into an unchecked throw through Utilities.rethrow.
 * Each call moves the reader's single position, so it is left wherever the last operation ended.
 */
package com.selrobex.memory.structure.sort.sorters.quick.accessor;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public final class ByteAccessorSourceAccessor extends SourceAccessor<MemoryBlockChainByteReaderWriter> {

    public ByteAccessorSourceAccessor(final int theSlotSize) {
        super(theSlotSize);
    }

    @Override
    public int readInt(final long theAddress) {
        try {
            // The seek is needed because the reader keeps one current position shared by every
            // call.
            mSourceAccessor.setPosition(theAddress);
            return mSourceAccessor.readInt();
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public long readLong(final long theAddress) {
        try {
            mSourceAccessor.setPosition(theAddress);
            return mSourceAccessor.readLong();
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void swap(final long theAddress1, final long theAddress2) {
        try {
            // The slot at theAddress2 is saved before copyMemory overwrites that region, then
            // written at theAddress1. The three steps exchange the two slots when copyMemory moves
            // theAddress1's slot onto theAddress2.
            mSourceAccessor.setPosition(theAddress2);
            mSourceAccessor.read(mTemporaryBuffer, 0, mSlotSize);

            //should use memory buffer Copy (notwithstanding memory buffer size limits)
            mSourceAccessor.copyMemory(theAddress1, theAddress2, mSlotSize);

            mSourceAccessor.setPosition(theAddress1);
            mSourceAccessor.write(mTemporaryBuffer, 0, mSlotSize);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }
}

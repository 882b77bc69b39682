/*
 * Data output that writes into native memory rather than a heap array. Each transfer targets the
 * accessor's base address offset by the current position mPosition.
 */
package com.selrobex.drasator.index.dictionary;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;

/**
 * The data output implementation that writes data directly to the computer memory using native addresses
 *
 *
 */
public final class NativeDataOutput extends BaseDataOutput<BufferNativeMemoryAccessor> {

    NativeDataOutput() {
        super(new BufferNativeMemoryAccessor());
    }

    @Override
    protected void read0(ByteReader theSource, int aBytesToWrite) throws IOException {
        // Address arithmetic: a base address A and position 16 make the source write starting at A
        // + 16.
        theSource.readNative(mBufferMemoryAccessor.mAddress + mPosition, aBytesToWrite);
    }

    @Override
    protected void copyFromByteArray0(byte[] theSourceArray, int theSourceOffset, int theLength) {
        mBufferMemoryAccessor.copyFromByteArray(theSourceArray, theSourceOffset, mBufferMemoryAccessor.mAddress + mPosition, theLength);
    }

    @Override
    protected void copyFromLongArray0(long[] theSourceArray, int theSourceOffset, int theLength) {
        mBufferMemoryAccessor.copyFromLongArray(theSourceArray, theSourceOffset, mBufferMemoryAccessor.mAddress + mPosition, theLength);
    }
}

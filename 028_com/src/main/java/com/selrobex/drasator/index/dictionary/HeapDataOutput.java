package com.selrobex.drasator.index.dictionary;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;

/**
 * The data output implementation that writes data to the internal byte array buffer
 *
 *
 */
public final class HeapDataOutput extends BaseDataOutput<BufferMemoryAccessor> {

    HeapDataOutput() {
        // The accessor starts with a null buffer; read0 writes into whatever buffer it holds when
        // called.
        super(new BufferMemoryAccessor(null));
    }


    @Override
    protected void read0(ByteReader theSource, int aBytesToWrite) throws IOException {
        // Bytes land in the heap array starting at mPosition.
        theSource.read(mBufferMemoryAccessor.getBuffer(), mPosition, aBytesToWrite);
    }
}

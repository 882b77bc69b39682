/*
 * Exposes a ByteWriter as a write-only ByteAccessor: putByte appends the value to the writer, and
 * getByte always throws UnsupportedOperationException. The shared INSTANCE keeps no position of
 * its own.
 */
package com.selrobex.memory.accessor.impl.byteaccessors;

import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public final class ByteWriterAccessor implements ByteAccessor<ByteWriter> {

    public static final ByteWriterAccessor INSTANCE = new ByteWriterAccessor();

    private ByteWriterAccessor() {}

    @Override
    public byte getByte(ByteWriter theResource, long theOffset) {
        throw new UnsupportedOperationException();
    }


    @Override
    public void putByte(ByteWriter theResource, long theOffset, byte theValue) {
        try {
            // theOffset is ignored, so bytes land in the order putByte is called, whatever offsets
            // are passed.
            theResource.writeByte(theValue);
        } catch (IOException theE) {
            // IOException from the writer goes out through Utilities.rethrow.
            throw Utilities.rethrow(theE);
        }
    }

}

/*
 * Exposes a ByteReader as a read-only ByteAccessor: getByte pulls the next byte from the reader,
 * and putByte always throws UnsupportedOperationException. Any position lives in the reader, not
 * in the shared INSTANCE.
 */
package com.selrobex.memory.accessor.impl.byteaccessors;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public final class ByteReaderAccessor implements ByteAccessor<ByteReader> {

    public static final ByteReaderAccessor INSTANCE = new ByteReaderAccessor();

    private ByteReaderAccessor() {}

    @Override
    public byte getByte(ByteReader theResource, long theOffset) {
        try {
            // theOffset is ignored, so the byte returned depends only on how many bytes were read
            // before.
            return theResource.readByte();
        } catch (IOException theE) {
            // Any IOException from the reader goes out through Utilities.rethrow, so the interface
            // method declares no checked exception.
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void putByte(ByteReader theResource, long theOffset, byte theValue) {
        throw new UnsupportedOperationException();
    }

}

/*
 * Reads bytes from a TapeElementInput for ByteAccessor users: getByte takes the next byte from the
 * input and ignores the offset, while putByte always throws UnsupportedOperationException, so this
 * adapter is read-only.
 */
package com.selrobex.memory.accessor.impl.byteaccessors;

import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.structure.input.TapeElementInput;

public final class TapeElementAccessor implements ByteAccessor<TapeElementInput> {

    public static final TapeElementAccessor INSTANCE = new TapeElementAccessor();

    private TapeElementAccessor() {}

    @Override
    public byte getByte(TapeElementInput theResource, long theOffset) {
        return theResource.readByte();
    }

    @Override
    public void putByte(TapeElementInput theResource, long theOffset, byte theValue) {
        throw new UnsupportedOperationException("unsupported");
    }

}

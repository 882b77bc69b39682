/*
 * Lets a MemoryAccessor serve wherever a ByteAccessor is expected, passing each get and put
 * straight through with the offset unchanged; unlike the reader, writer and tape adapters, it
 * supports both directions and uses the offset.
 */
package com.selrobex.memory.accessor.impl.byteaccessors;

import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.MemoryAccessor;

public final class MemoryAccessorByteAccessor implements ByteAccessor<MemoryAccessor> {

    public static final MemoryAccessorByteAccessor INSTANCE = new MemoryAccessorByteAccessor();

    private MemoryAccessorByteAccessor() {}

    @Override
    public byte getByte(MemoryAccessor theResource, long theOffset) {
        return theResource.getByte(theOffset);
    }


    @Override
    public void putByte(MemoryAccessor theResource, long theOffset, byte theValue) {
        theResource.putByte(theOffset, theValue);
    }

}

/*
 * Wraps a plain Java byte array as a ByteAccessor, reading and writing the element at the given
 * offset; the one shared INSTANCE holds no state.
 */
package com.selrobex.memory.accessor.impl.byteaccessors;

import com.selrobex.memory.accessor.ByteAccessor;

public final class ByteArrayAccessor implements ByteAccessor<byte[]> {

    public static final ByteArrayAccessor INSTANCE = new ByteArrayAccessor();

    private ByteArrayAccessor() {
    }

    @Override
    public byte getByte(byte[] theResource, long theOffset) {
        // The offset is narrowed to int for indexing, so it must lie in 0..Integer.MAX_VALUE; an
        // offset past the array length throws ArrayIndexOutOfBoundsException.
        validateOffset(theOffset);
        return theResource[(int) theOffset];
    }


    @Override
    public void putByte(byte[] theResource, long theOffset, byte theValue) {
        validateOffset(theOffset);
        theResource[(int) theOffset] = theValue;
    }

    private static void validateOffset(long theOffset) {
        // Only checked when the JVM runs with assertions enabled.
        assert 0L <= theOffset && theOffset <= Integer.MAX_VALUE : "argument outside of int range: " + theOffset;
    }

}

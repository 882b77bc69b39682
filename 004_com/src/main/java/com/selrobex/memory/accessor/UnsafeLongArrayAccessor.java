package com.selrobex.memory.accessor;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;

/**
 * Singleton class used to read and write off of a long[] resource through Unsafe. Mainly abstracts the process of
 * collecting the correct bytes from the long[] in order to abstract the memory block away from the
 * user.
 */
public final class UnsafeLongArrayAccessor implements ByteAccessor<long[]> {

    public static final UnsafeLongArrayAccessor INSTANCE = new UnsafeLongArrayAccessor();

    private UnsafeLongArrayAccessor() {

    }

    @Override
    public byte getByte(final long[] theResource, final long theOffset) {
        // Reads raw array memory, so byte order follows the platform and on big-endian differs
        // from LongArrayAccessor. Nothing checks bounds: offset must be below 8 * array length.
        return UnsafeUtil.UNSAFE.getByte(theResource,
                SystemMemoryAccessor.ARRAY_LONG_BASE_OFFSET + SystemMemoryAccessor.ARRAY_BYTE_INDEX_SCALE * theOffset);
    }

    @Override
    public void putByte(final long[] theResource, final long theOffset, final byte theValue) {
        // Same addressing and bounds rule as getByte.
        UnsafeUtil.UNSAFE.putByte(theResource,
                SystemMemoryAccessor.ARRAY_LONG_BASE_OFFSET + SystemMemoryAccessor.ARRAY_BYTE_INDEX_SCALE * theOffset,
                theValue);
    }
}

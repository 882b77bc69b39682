package com.selrobex.common.memory.buffer;

import com.selrobex.common.memory.Addressable;

/**
 * An interface for byte buffers that use off heap storage.
 */
public interface OffHeapLongByteBuffer extends LongByteBuffer, Addressable {
    /**
     * @{inheritDoc}
     *
     * @returns this
     */
    abstract OffHeapLongByteBuffer setAddress(long theAddress);

    /**
     * @{inheritDoc}
     *
     * @returns this
     */
    abstract OffHeapLongByteBuffer setAddress(long theAddress, long theLength);
}

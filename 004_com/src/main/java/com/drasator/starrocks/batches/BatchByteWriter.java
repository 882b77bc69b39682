package com.drasator.starrocks.batches;

import com.selrobex.common.io.ByteWriter;

/**
 * Writes the bytes of one key or value of a batch record.
 */
public interface BatchByteWriter extends ByteWriter {

    /**
     * Writes a long in big-endian order, so that byte-wise key order follows numeric order.
     */
    void writeLongB(long theValue);
}

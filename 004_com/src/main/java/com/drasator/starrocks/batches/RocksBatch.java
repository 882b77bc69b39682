/*
 * Write batch bound to database and column family handles that buffers key/value records, then
 * flushes, persists and is disposed.
 */
package com.drasator.starrocks.batches;

import com.selrobex.common.base.Disposable;

public interface RocksBatch extends Disposable {

    long getDbHandle();

    long getCFHandle();

    void append(long theKey, byte[] theValue, int theValueLength);

    void append(byte[] theKey, int theKeyLength, byte[] theValue, int theValueLength);

    void flush();

    void persist();

    BatchElementWriter getElementsWriter();
}

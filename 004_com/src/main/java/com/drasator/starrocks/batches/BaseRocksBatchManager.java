package com.drasator.starrocks.batches;

import com.selrobex.common.base.Disposable;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.batches.impl.ConcurrentRocksBatch;
import com.drasator.starrocks.batches.impl.DefaultRocksBatch;

/**
 * Batches writes to one column family. Size is in bytes: negative for the default size, 0 to
 * write every record straight to the database.
 */
public abstract class BaseRocksBatchManager implements Disposable {

    protected final NativeKVStore mStore;
    protected final RocksBatch mBatch;

    protected BaseRocksBatchManager(int theSize, NativeKVStore theStore, boolean theIsConcurrent, boolean theIsBulkMode) {
        mStore = theStore;
        mBatch = theIsConcurrent
                ? new ConcurrentRocksBatch(theSize, theStore.dbAddress(), theStore.nativeAddress(), theStore.starrocksKernelAddress(), theIsBulkMode)
                : new DefaultRocksBatch(theSize, theStore.dbAddress(), theStore.nativeAddress(), theStore.starrocksKernelAddress(), theIsBulkMode);
    }

    /**
     * Writer of records straight into the batch buffer.
     */
    public BatchElementWriter getByteWriter() {
        return mBatch.getElementsWriter();
    }

    /**
     * Writes the pending records to the database.
     */
    public void flush() {
        mBatch.flush();
    }

    /**
     * Writes the pending records, then persists the column family.
     */
    public void persist() {
        mBatch.flush();
        mBatch.persist();
    }

    @Override
    public void dispose() {
        mBatch.dispose();
    }
}

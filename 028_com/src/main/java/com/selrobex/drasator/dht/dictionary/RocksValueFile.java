package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.dht.HashUtil;
import com.selrobex.drasator.dht.rocks.RocksValueIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.batches.RocksBatchManager;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Value File implementation
 */
public final class RocksValueFile extends BaseRocksValueFile {

    /**
     * Cleared by every write and set again after a flush. When nothing is pending, read paths skip
     * the semaphore entirely.
     */
    private volatile boolean mIsFlushed = true;

    private final AtomicBoolean mClosed = new AtomicBoolean(false);

    private final List<RocksBatchManager> mBatchManagersList;

    /**
     * Used as a read/write lock: each write takes 1 permit and flush takes all Integer.MAX_VALUE
     * permits. A flush therefore waits for in-flight writes to finish and holds off new writes
     * while the batches are written.
     */
    private final Semaphore mSemaphore = new Semaphore(Integer.MAX_VALUE, false);

    /**
     * Construct a new value file backed by a Rocks Key value store
     *
     * @param theDictionary the relevant dictionary
     * @param theBackingStore the backing overflow storage
     * @param theOptions the options form which to load settings
     * @param theRootDir the root directory in which to store the file
     * @throws IOException
     */
    public RocksValueFile(final MappingDictionary theDictionary, final NativeKVStore theBackingStore, final Metadata theOptions, final Path theRootDir) throws IOException {
        this(theDictionary, theBackingStore, theOptions, theRootDir, new CopyOnWriteArrayList<>());
        // One batch per available processor, so concurrent writers are spread across several
        // batches.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            mBatchManagersList.add(mBackingStore.newDefaultBatch(false));
        }
    }

    /**
     * Construct a new value file backed by a Rocks Key value store
     *
     * @param theDictionary the relevant dictionary
     * @param theBackingStore the backing overflow storage
     * @param theOptions the options form which to load settings
     * @param theRootDir the root directory in which to store the file
     * @param batches the batch wrappers for the RocksDb rocksDb
     * @throws IOException
     */
    public RocksValueFile(final MappingDictionary theDictionary, final NativeKVStore theBackingStore, final Metadata theOptions, final Path theRootDir, List<RocksBatchManager> batches) throws IOException {
        super(theDictionary, theBackingStore, theOptions, theRootDir, false);
        mBatchManagersList = batches;
    }

    @Override
    public long write(ByteOutput bytes, long requestedOffset) throws IOException {
        // Only the request value -3 is accepted, and only when assertions are enabled. The
        // returned id is always newly generated and never the requested offset.
        assert requestedOffset == -3;
        acquire(1);
        try {

            final long nextId = mTimestampGenerator.nextTimestamp();
            final int size = mBatchManagersList.size();
            // The id picks the batch by modulo. For example, id 10 with 4 batches goes to batch 2.
            int index = (int) (nextId % size);
            final RocksBatchManager batchManager = mBatchManagersList.get(index);
            batchManager.addBELong(mBackingStore, nextId, bytes.data, bytes.length);
            mSize.increment();
            return nextId;

        } finally {
            // Set in finally, so even a failed add marks data as pending and the next read
            // flushes.
            mIsFlushed = false;
            release(1);
        }
    }

    @Override
    public boolean contains(long offset, ByteOutput bytes) throws IOException {
        // Flush first so values still buffered in batches are visible to the store lookup. The
        // same applies to read, persist and iterator.
        flush();
        byte[] existingBytes = mBackingStore.getBELong(offset);
        return HashUtil.rangeEquals(existingBytes, 0, bytes.data, 0, bytes.length);
    }

    @Override
    public Value read(long offset) throws IOException {
        flush();
        return mValueIO.read(ByteBuffers.wrap(mBackingStore.getBELong(offset), ByteOrder.BIG_ENDIAN), mDictionary);
    }

    @Override
    public void persist() throws IOException {
        flush();
    }

    @Override
    public CloseableIterator<ObjectLongCursor<Value>> iterator() {
        flush();
        return new RocksValueIterator(mBackingStore.getLongIterator(), mValueIO, mDictionary);
    }

    @Override
    public void close() throws IOException {
        // Idempotent. Only the first caller disposes the batches.
        if (!mClosed.compareAndSet(false, true)) {
            return;
        }
        super.close();
        mBatchManagersList.forEach(RocksBatchManager::dispose);
        mBatchManagersList.clear();
    }

    /**
     * Double-checked: a fast path without permits, then a recheck after taking every permit, since
     * another thread may have flushed in between.
     */
    private void flush() {
        if (mIsFlushed) {
            return;
        }
        acquire(Integer.MAX_VALUE);
        try {
            if (!mIsFlushed) {
                mBatchManagersList.forEach(RocksBatchManager::write);
            }
        } finally {
            // Marked flushed in finally, even if writing a batch throws.
            mIsFlushed = true;
            release(Integer.MAX_VALUE);
        }
    }

    private void acquire(int thePermits) {
        try {
            mSemaphore.acquire(thePermits);
        } catch (InterruptedException theE) {
            // Restore the interrupt flag before rethrowing the exception unchecked.
            Thread.currentThread().interrupt();
            throw Utilities.rethrow(theE);
        }
    }

    private void release(int thePermits) {
        mSemaphore.release(thePermits);
    }
}

/*
 * Buffers writes in per-processor batches of a native key-value store and serves reads, removals,
 * putIfAbsent and iteration from one main batch. put hashes the key to pick a buffering batch and
 * marks a byte in a flag array. get reads the main batch directly unless that byte shows the key
 * may still be buffered, in which case it first flushes every batch. A semaphore holding
 * Integer.MAX_VALUE permits lets puts and flag checks run together with one permit each, while a
 * flush takes all permits and runs alone.
 */
package com.selrobex.drasator.dht.rocks;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.dht.DiskHashTable;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.EntryUpdater;
import com.selrobex.drasator.dht.HashFunction;
import com.selrobex.drasator.dht.HashFunctions;
import com.selrobex.drasator.index.disk.rocks.BytesUtils;
import com.google.common.util.concurrent.Striped;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.batches.BaseRocksBatchManager;
import com.drasator.starrocks.batches.DefaultRocksBatchManager;
import com.drasator.starrocks.iterator.DefaultIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

public class RocksHashTable implements DiskHashTable {

    /**
     * One flag byte per slot; keys whose hashes are equal modulo this count share a slot, so a set
     * byte only means some key in that slot was put since the last flush.
     */
    private static final int M_CHUNK_COUNT = 1 << 20;

    /**
     * Bulk mode uses eight times as many slots, 8,388,608 instead of 1,048,576, so fewer keys
     * share a slot.
     */
    private static final int M_BULK_CHUNK_COUNT = 8 * M_CHUNK_COUNT;

    private final int mChunksCount;
    private final byte[] mBloomFilter;

    /**
     * True while nothing has been put since the last flush; lets get and flush skip the semaphore.
     */
    private volatile boolean mIsFlushed = true;

    private final Striped<Lock> mKeyLockStripper;
    private final NativeKVStore mBackingStore;
    private final DefaultRocksBatchManager aRocksBatchManager;
    private final HashFunction mHashFunction = HashFunctions.SDBM;
    private final AtomicBoolean mClosed = new AtomicBoolean(false);
    /**
     * Holders of one permit run concurrently, while acquiring Integer.MAX_VALUE waits until all of
     * them have released, giving a flush exclusive access.
     */
    private final Semaphore mSemaphore = new Semaphore(Integer.MAX_VALUE, false);
    /**
     * Holds one buffering batch per available processor at construction.
     */
    private final List<DefaultRocksBatchManager> mBatchesList = new ArrayList<>();

    public RocksHashTable(NativeKVStore theBackingStore, int theConcurrencyLevel) {
        this(theBackingStore, theConcurrencyLevel, false);
    }

    RocksHashTable(NativeKVStore theBackingStore, int theConcurrencyLevel, boolean theBulkMode) {
        mBackingStore = theBackingStore;
        mKeyLockStripper = Striped.lock(theConcurrencyLevel);
        // Main batch that reads, removes, putIfAbsent and the iterator use; the buffering batches
        // are flushed into the store before it is read.
        aRocksBatchManager = theBackingStore.newEmptyBatch(theBulkMode);
        mChunksCount = theBulkMode ? RocksHashTable.M_BULK_CHUNK_COUNT : RocksHashTable.M_CHUNK_COUNT;
        mBloomFilter = new byte[mChunksCount];
        Arrays.fill(mBloomFilter, (byte) 0);
        for (int i = 0; i < Runtime.getRuntime()
                                   .availableProcessors(); i++) {
            DefaultRocksBatchManager aRocksBatchManager = mBackingStore.newDefaultBatch(theBulkMode);
            mBatchesList.add(aRocksBatchManager);
        }
    }

    @Override
    public boolean fillUpCache() {
        return true;
    }

    @Override
    public boolean contains(byte[] key) throws IOException {
        flush();
        return aRocksBatchManager.contains(key);
    }

    @Override
    public byte[] get(byte[] key) throws IOException {
        if (mIsFlushed) {
            return aRocksBatchManager.get(key);
        }
        acquire(1);
        try {
            // Masking clears the sign bit that Math.abs leaves on Integer.MIN_VALUE, so the modulo
            // below is never negative; a hash of -5 gives 5.
            int aHashCode = Math.abs(mHashFunction.hash(key, 0, key.length)) & Integer.MAX_VALUE;
            int aBloomIndex = aHashCode % mChunksCount;
            // An unset byte means no key in this slot was put since the last flush, so the main
            // batch is current for this key.
            if (mBloomFilter[aBloomIndex] == (byte) 0) {
                return aRocksBatchManager.get(key);
            }
        } finally {
            release(1);
        }
        // The slot may have been marked by another key: with 1,048,576 slots, hashes 3 and
        // 1,048,579 both land in slot 3.
        acquire(Integer.MAX_VALUE);
        try {
            mBatchesList.forEach(BaseRocksBatchManager::flush);
            return aRocksBatchManager.get(key);
        } finally {
            // Runs even if a batch flush throws, leaving the table marked flushed with every slot
            // byte cleared.
            mIsFlushed = true;
            Arrays.fill(mBloomFilter, (byte) 0);
            release(Integer.MAX_VALUE);
        }
    }

    @Override
    public void put(byte[] key, byte[] value) {
        int aHashCode = Math.abs(mHashFunction.hash(key, 0, key.length)) & Integer.MAX_VALUE;
        int aSize = mBatchesList.size();
        // With 8 processors a hash of 21 selects batch 5.
        int aIndex = aHashCode % aSize;
        DefaultRocksBatchManager aBatchManager = mBatchesList.get(aIndex);
        // Holding a permit keeps a flush from clearing the slot byte between its marking and the
        // add, so a cleared byte means the entry was already flushed.
        acquire(1);
        try {
            int aBloomIndex = aHashCode % mChunksCount;
            mBloomFilter[aBloomIndex] = (byte) 1;
            mIsFlushed = false;
            aBatchManager.add(key, key.length, value, value.length);
        } finally {
            release(1);
        }
    }

    @Override
    public byte[] putIfAbsent(byte[] key, byte[] value) {
        // Flushing first lets the check against the main batch see earlier puts; the stripe lock
        // then serializes callers whose keys share a stripe.
        flush();
        Lock keyLock = getKeyLock(key);
        keyLock.lock();
        try {
            // Clearing the flag sends the next get and flush through the semaphore, even though
            // this write goes to the main batch.
            mIsFlushed = false;
            return aRocksBatchManager.putIfAbsent(key, value);
        } finally {
            keyLock.unlock();
        }
    }

    @Override
    public byte[] remove(byte[] key) throws IOException {
        flush();
        return aRocksBatchManager.remove(key);
    }

    @Override
    public EntryUpdater update(byte[] key) throws IOException {
        // The updater already holds the key's stripe lock; callers must call release on it to
        // unlock.
        return new Updater(key, getKeyLock(key));
    }

    @Override
    public void persist() throws IOException {
        flush();
    }

    @Override
    public void close() throws IOException {
        // Only the first call proceeds; later calls return at once.
        if (!mClosed.compareAndSet(false, true)) {
            return;
        }
        // Pending puts are written before the batches are disposed, and the main batch is disposed
        // last.
        flush();
        mBatchesList.forEach(BaseRocksBatchManager::dispose);
        mBatchesList.clear();
        aRocksBatchManager.dispose();
    }

    @Override
    public long estimatedSize() {
        // Does not flush, so buffered puts may be missing from the estimate.
        return mBackingStore.estimatedSize();
    }

    @Override
    public long size() {
        flush();
        return mBackingStore.size();
    }

    @Override
    public CloseableIterator<EntryCursor> iterator() {
        flush();
        return new Iter();
    }

    private void flush() {
        // The check is repeated after taking all permits because another thread may have flushed
        // while this one waited.
        if (mIsFlushed) {
            return;
        }
        acquire(Integer.MAX_VALUE);
        try {
            if (mIsFlushed) {
                return;
            }
            mBatchesList.forEach(BaseRocksBatchManager::flush);
        } finally {
            mIsFlushed = true;
            Arrays.fill(mBloomFilter, (byte) 0);
            release(Integer.MAX_VALUE);
        }
    }

    private void acquire(int thePermits) {
        try {
            mSemaphore.acquire(thePermits);
        } catch (InterruptedException theE) {
            // Restores the interrupt flag before rethrowing the exception unchecked.
            Thread.currentThread()
                  .interrupt();
            throw Utilities.rethrow(theE);
        }
    }

    private void release(int thePermits) {
        mSemaphore.release(thePermits);
    }

    private Lock getKeyLock(byte[] theKey) {
        return mKeyLockStripper.get(BytesUtils.mapKey(theKey));
    }

    /**
     * Holds one key's stripe lock from construction until release, forwarding each operation to
     * the table for that key.
     */
    private class Updater implements EntryUpdater {

        private final byte[] key;

        private final Lock keyLock;

        private Updater(byte[] theKey, Lock theKeyLock) {
            key = theKey;
            keyLock = theKeyLock;
            keyLock.lock();
        }

        @Override
        public boolean contains() throws IOException {
            return RocksHashTable.this.contains(key);
        }

        @Override
        public byte[] get() throws IOException {
            return RocksHashTable.this.get(key);
        }

        @Override
        public void put(byte[] value) {
            RocksHashTable.this.put(key, value);
        }

        @Override
        public byte[] putIfAbsent(byte[] value) {
            return RocksHashTable.this.putIfAbsent(key, value);
        }

        @Override
        public byte[] remove() throws IOException {
            return RocksHashTable.this.remove(key);
        }

        @Override
        public void release() {
            keyLock.unlock();
        }
    }

    private class Iter implements CloseableIterator<EntryCursor> {

        private final DefaultIterator baseIter;
        private final Cursor cursor;

        private Iter() {
            // Starts at the first entry of the main batch; iterator flushes the table before
            // creating this.
            baseIter = aRocksBatchManager.getIterator();
            baseIter.seekToFirst();
            cursor = new Cursor();
        }

        @Override
        public boolean hasNext() {
            return baseIter.hasNext();
        }

        @Override
        public EntryCursor next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Every call fills the same shared cursor, so the cursor returned earlier is
            // overwritten; callers must copy what they keep.
            cursor.key = baseIter.key();
            cursor.value = baseIter.value();
            baseIter.next();
            return cursor;
        }

        @Override
        public void close() throws RuntimeException {
            try {
                baseIter.close();
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }
    }

    private static class Cursor implements EntryCursor {

        byte[] key;
        byte[] value;

        @Override
        public byte[] key() {
            return key;
        }

        @Override
        public byte[] value() {
            return value;
        }

        @Override
        public boolean keyEquals(byte[] bytes) {
            // Length is compared first, so BytesUtils.equals only compares arrays of equal size.
            return bytes.length == key.length && BytesUtils.equals(key, bytes, key.length);
        }

        @Override
        public boolean valueEquals(byte[] bytes) {
            return bytes.length == value.length && BytesUtils.equals(value, bytes, value.length);
        }

        @Override
        public int keyLength() {
            return key.length;
        }

        @Override
        public int valueLength() {
            return value.length;
        }

        @Override
        public int entryLength() {
            // A 4-byte key with a 10-byte value gives 14.
            return key.length + value.length;
        }
    }
}

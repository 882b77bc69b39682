/*
 * Stores byte-array keys and values in a native key-value store, buffering plain puts in one batch
 * manager per available processor. Each put picks its batch by the SDBM hash of the key and marks
 * that hash's slot in a byte array. get reads the store directly unless the key's slot is marked,
 * in which case all batches are written first. contains, remove, putIfAbsent, size, iterator,
 * persist and close all flush pending batches first. A semaphore with Integer.MAX_VALUE permits
 * lets puts and slot probes share access while a flush takes every permit. Striped key locks
 * serialize putIfAbsent calls and updater holders.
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
import com.drasator.starrocks.batches.RocksBatchManager;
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

    private static final int M_CHUNK_COUNT = 1024 * 1024;
    /**
     * Bulk mode uses 8 * 1024 * 1024 slots instead of 1024 * 1024, so fewer distinct keys share a
     * marker and force a flush.
     */
    private static final int M_BULK_CHUNK_COUNT = 1024 * 1024 * 8;
    private final int mChunksCount;
    private final byte[] mBloomFilter;

    /**
     * True while no put is pending in any batch. Each put sets it false, and a flush, or a get
     * that writes the batches, sets it true.
     */
    private volatile boolean mIsFlushed = true;

    private final Striped<Lock> mKeyLockStripper;

    private final NativeKVStore mBackingStore;

    private final List<RocksBatchManager> mBatchesList;

    private final HashFunction mHashFunction =  HashFunctions.SDBM;

    private final AtomicBoolean mClosed = new AtomicBoolean(false);

    private final Semaphore mSemaphore = new Semaphore(Integer.MAX_VALUE, false);


    public RocksHashTable(NativeKVStore theBackingStore, int theConcurrencyLevel) {
        this(theBackingStore, theConcurrencyLevel, false);
    }

    /**
     * Creates one batch manager per processor available at construction time, each in the given
     * bulk mode.
     */
    private static List<RocksBatchManager> createBatches(NativeKVStore store, boolean bulkMode) {
        final List<RocksBatchManager> list = new ArrayList<>();
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            list.add(store.newDefaultBatch(bulkMode));
        }
        return list;
    }

    RocksHashTable(NativeKVStore theBackingStore, int theConcurrencyLevel, boolean theBulkMode) {
        this(theBackingStore, theConcurrencyLevel, theBulkMode, createBatches(theBackingStore, theBulkMode));
    }

    /**
     * The batch list is stored as given, and close clears it.
     */
    RocksHashTable(NativeKVStore theBackingStore, int theConcurrencyLevel, boolean theBulkMode, List<RocksBatchManager> batchManagers) {
        mBackingStore = theBackingStore;
        mKeyLockStripper = Striped.lock(theConcurrencyLevel);
        mChunksCount = theBulkMode ? M_BULK_CHUNK_COUNT : M_CHUNK_COUNT;
        mBloomFilter = new byte[mChunksCount];
        Arrays.fill(mBloomFilter, (byte) 0);
        mBatchesList = batchManagers;
    }


    @Override
    public boolean fillUpCache() {
        return true;
    }

    @Override
    public boolean contains(final byte[] key) {
        // Flushing first makes puts still pending in batches visible to the store.
        flush();
        return mBackingStore.get(key, key.length) != null;
    }

    @Override
    public byte[] get(final byte[] key) {

        if (mIsFlushed) {
            return mBackingStore.get(key, key.length);
        }

        acquire(1);
        try {
            final int aHashCode = Math.max(0, Math.abs(mHashFunction.hash(key, 0, key.length)));
            int aBloomIndex = aHashCode % mChunksCount;
            // A zero slot proves no pending put for this key, so the store already holds its
            // latest value.
            if (mBloomFilter[aBloomIndex] == 0) {
                return mBackingStore.get(key, key.length);
            }

        } finally {
            release(1);
        }


        // For a marked slot, every permit is taken, all batches are written, and then the store is
        // read. The finally marks the table flushed and clears the slots even if a write throws.
        acquire(Integer.MAX_VALUE);
        try {
            mBatchesList.forEach(RocksBatchManager::write);
            return mBackingStore.get(key, key.length);
        } finally {
            mIsFlushed = true;
            Arrays.fill(mBloomFilter, (byte) 0);
            release(Integer.MAX_VALUE);
        }
    }

    @Override
    public void put(byte[] key, byte[] value) {
        // The clamped hash picks both batch and slot. For example, hash 13 with 8 batches goes to
        // batch 13 % 8 = 5 and slot 13 % 1048576 = 13. Integer.MIN_VALUE clamps to 0.
        final int aHashCode = Math.max(0, Math.abs(mHashFunction.hash(key, 0, key.length)));
        final int aSize = mBatchesList.size();
        final int aIndex = aHashCode % aSize;
        final RocksBatchManager aBatchManager = mBatchesList.get(aIndex);

        acquire(1);
        try {
            int aBloomIndex = aHashCode % mChunksCount;
            mBloomFilter[aBloomIndex] = 1;
            // Marking and adding under one permit keeps a flush from clearing the slot between the
            // two steps.
            mIsFlushed = false;
            aBatchManager.add(mBackingStore, key, value);
        }
        finally {
            release(1);
        }
    }

    @Override
    public byte[] putIfAbsent(byte[] key, byte[] value) {
        // Flushing first lets the store's own putIfAbsent see values still pending in batches. The
        // stripe lock keeps this call from running while an updater on the same stripe is held.
        flush();
        Lock keyLock = getKeyLock(key);
        keyLock.lock();
        try {
            mIsFlushed = false;
            return mBackingStore.putIfAbsent(key, key.length, value, value.length);
        } finally {
            keyLock.unlock();
        }
    }

    @Override
    public byte[] remove(byte[] key) throws IOException {
        // Removal goes straight to the store after a flush, and returns the previous value or
        // null.
        flush();
        byte[] val = mBackingStore.get(key, key.length);
        if (val != null) {
            mBackingStore.remove(key, key.length);
        }
        return val;
    }

    @Override
    public EntryUpdater lockForUpdate(byte[] key) throws IOException {
        // The returned updater already holds the key's stripe lock. Until its release is called,
        // other lockForUpdate and putIfAbsent calls on keys in that stripe block.
        return new RocksHashTable.Updater(key, getKeyLock(key));
    }

    /**
     * Request the underlying data store to persist its data, if possible to disk.
     */
    @Override
    public void persist() throws IOException {
        flush();
    }

    /**
     * Close the hash table, freeing all resources.
     */
    @Override
    public void close() throws IOException {
        // Only the first call flushes, disposes every batch manager and empties the list; later
        // calls return at once.
        if (!mClosed.compareAndSet(false, true)) {
            return;
        }

        flush();

        mBatchesList.forEach(RocksBatchManager::dispose);
        mBatchesList.clear();
    }

    /**
     * Return an estimate of the number of elements in the table. This is most likely a very rough
     * estimate, depending on the type of data structure that is in use.
     */
    @Override
    public long estimatedSize() {
        // No flush is made here, so puts still pending in batches are not counted.
        return mBackingStore.estimatedSize();
    }

    /**
     * Return the number of elements in the table. This may be an expensive operation, depending on
     * the data structure that is in use.
     */
    @Override
    public long size() {
        flush();
        return mBackingStore.size();
    }

    /**
     * Return an iterator over all the elements in the hash table.
     */
    @Override
    public CloseableIterator<EntryCursor> iterator() {
        flush();
        return new Iter();
    }

    /**
     * The flag is checked once without the gate, and again after every permit is taken, since
     * another thread may have flushed during the wait. The finally resets the flag and clears the
     * slots even if a write throws.
     */
    private void flush() {
        if (mIsFlushed) {
            return;
        }
        acquire(Integer.MAX_VALUE);
        try {
            if (mIsFlushed) {
                return;
            }
            mBatchesList.forEach(RocksBatchManager::write);
        }
        finally {
            mIsFlushed = true;
            Arrays.fill(mBloomFilter, (byte) 0);
            release(Integer.MAX_VALUE);
        }
    }

    private void acquire(int thePermits) {
        try {
            mSemaphore.acquire(thePermits);
        }
        catch (InterruptedException theE) {
            Thread.currentThread().interrupt();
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
     * Holds the stripe lock from construction until release. get and put go through the table's
     * own paths, so a put made here is buffered, not written immediately.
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
        public void release() {
            keyLock.unlock();
        }
    }

    /**
     * Walks the store from its first key. next returns the same Cursor object on every call,
     * overwriting its key and value, so callers must copy anything they keep before advancing.
     */
    private class Iter implements CloseableIterator<EntryCursor> {

        private final DefaultIterator baseIter;
        private final Cursor cursor;

        private Iter() {
            baseIter = mBackingStore.getDefaultIterator();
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
            cursor.key = baseIter.key();
            cursor.value = baseIter.value();

            // The entry is captured before advancing, so hasNext reports whether another entry
            // follows the one being returned.
            baseIter.next();

            return cursor;
        }

        @Override
        public void close() throws RuntimeException {
            baseIter.close();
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
            // The lengths are compared first, so BytesUtils.equals only runs when both arrays are
            // the same size.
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
            return key.length + value.length;
        }
    }
}

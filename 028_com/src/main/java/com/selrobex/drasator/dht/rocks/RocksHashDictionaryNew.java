/*
 * Assigns stable long ids to values and turns ids back into values, using two native key-value
 * stores. The dictionary store maps the SHA-1 hash of a value's serialized bytes to its id, and
 * the value store maps that id to the bytes. New entries are buffered in one batch manager and
 * only reach the stores on a flush, so a byte array of per-hash markers records which hashes may
 * still be pending, and a lookup whose marker is set flushes first. A semaphore with
 * Integer.MAX_VALUE permits acts as a shared/exclusive gate: appends and marker probes take one
 * permit, and a flush takes them all. Inherited index and value caches sit in front of both lookup
 * paths.
 */
package com.selrobex.drasator.dht.rocks;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.OSUtil;
import com.selrobex.common.cache.CacheKey;
import com.selrobex.common.cache.LongCacheKey;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.oracle.TimestampGenerator;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.dht.HashFunction;
import com.selrobex.drasator.dht.HashFunctions;
import com.selrobex.drasator.dht.HashUtil;
import com.selrobex.drasator.dht.dictionary.AbstractValueFile;
import com.selrobex.drasator.dht.dictionary.BaseRocksValueFile;
import com.selrobex.drasator.dht.dictionary.CachingHashDictionary;
import com.selrobex.drasator.dht.dictionary.Hasher;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.rocks.BytesUtils;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Striped;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.batches.RocksBatch;
import com.drasator.starrocks.batches.RocksBatchManager;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocksHashDictionaryNew extends CachingHashDictionary {

    private static final Logger LOGGER = LoggerFactory.getLogger(RocksHashDictionaryNew.class);

    /**
     * A codec for converting between values (e.g., {@code Value}) to byte arrays and back.
     */
    private final ValueIO mValueIO;

    private final TimestampGenerator mTimestampGenerator;

    /**
     * True while the batch holds nothing unwritten. Each append sets it false and only flushToDisk
     * sets it back to true, which lets reads skip the marker probe entirely.
     */
    private volatile boolean mIsFlushed = true;

    private final AtomicBoolean mClosed = new AtomicBoolean(false);

    private final RocksBatchManager mConcurrentBatch;

    /**
     * One permit is taken per append or marker probe, and all Integer.MAX_VALUE permits are taken
     * for a flush, so a flush runs only once no append or probe holds a permit.
     */
    private final Semaphore mSemaphore = new Semaphore(Integer.MAX_VALUE, false);

    private final NativeKVStore mDictStore;
    private final NativeKVStore mValueStore;

    /**
     * Stripe locks keyed by the value's hash. They are held only while adding, so the lookup and
     * the insert of one hash are atomic and two threads cannot give one value two ids.
     */
    private final Striped<Lock> mKeyLockStriper;

    private final HashFunction mBloomHashFunc = HashFunctions.SDBM;
    private static final int M_CHUNK_COUNT = 1024 * 1024;
    /**
     * One byte per slot, indexed by the SDBM hash of a dictionary key modulo M_CHUNK_COUNT; 1
     * means a key in that slot may still be in the batch. Collisions only cause extra flushes,
     * never missed entries, and every flush zeroes the array.
     */
    private final byte[] mBloomFilter;


    /**
     * Flag that means the dictionary has been repaired due to some corruption. When this flag
     * is set query results may not return all expected results.
     */
    protected volatile boolean isRepaired = false;

    /**
     * Construct a new dictionary at the given location.
     */
    public RocksHashDictionaryNew(NativeDatabase theDb, Directory theDirectory, Metadata options) throws IOException {
        super(options);

        Preconditions.checkArgument(theDirectory instanceof DiskDirectory,
                "Expecting a disk directory but got " + theDirectory);
        Preconditions.checkArgument(theDb != null, "No Database present when attempting to initialize the dictionary");
        DiskDirectory aDiskDirectory = (DiskDirectory) theDirectory;

        mHasher = Hasher.SHA1;
        assert mHasher.isCollisionFree();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("HASH {}", mHasher);
            LOGGER.debug("COMPRESS - URI: {} Literal: {}", options.get(DiskOptions.DICT_COMPRESS_NAMESPACE), options.get(DiskOptions.DICT_COMPRESS_LITERAL));
            LOGGER.debug("MAX_MEMORY {}", Memory.readable(Memory.max()));
        }

        boolean aCompressURIs = options.get(DiskOptions.DICT_COMPRESS_NAMESPACE);

        int aCompressLiteralThreshold = options.get(DiskOptions.DICT_COMPRESS_LITERAL);
        mValueIO = new ValueIO(aCompressURIs,
                AbstractValueFile.COMPRESS_LITERAL_TYPES,
                aCompressLiteralThreshold,
                options.get(DatabaseOptions.LANGUAGE_NORMALIZATION).handler(),
                options.is(DatabaseOptions.EDGE_PROPERTIES));

        Path aSequenceFile = aDiskDirectory.getRootDir().resolve("dictionary_sequence");
        // Ids come from this generator, backed by the dictionary_sequence file under the directory
        // root, not from either store.
        mTimestampGenerator = BaseRocksValueFile.createTimestampGenerator(false, aSequenceFile, 256);

        mDictStore = theDb.dictionary();
        mValueStore = theDb.valueTable();

        Integer parallelism = options.get(DiskOptions.DICTIONARY_PARALLELISM);
        // With no DICTIONARY_PARALLELISM option set, the striper gets 64 locks.
        mKeyLockStriper = Striped.lock(parallelism == null ? 64 : parallelism);

        mBloomFilter = new byte[M_CHUNK_COUNT];
        Arrays.fill(mBloomFilter, (byte) 0);

        // Scales with the core count; for example, 8 processors give 8 * 2 * 8 * 1024 = 131072,
        // passed as the batch's size argument.
        final int sizeMB = Runtime.getRuntime().availableProcessors() * 2 * 8 * 1024;
        mConcurrentBatch = RocksBatchManager.createBatch(sizeMB, mDictStore, true, false);
    }

    @Override
    public long add(Value value) {
        return getOrAddID(value, true);
    }

    @Override
    public long getID(Value value) {
        return getOrAddID(value, false);
    }

    @Override
    public void repair() throws IOException {
    }


    @Override
    public Value getValue(long index) {
        return getValue(index, true);
    }

    @Override
    public Value getValue(long index, boolean theUseCache) {
        checkClosed();

        Value value;

        // The value cache is checked before any flush, so cached ids are answered without waiting
        // on writers.
        final LongCacheKey key = mValueCache.key(index);

        value = mValueCache.get(key);
        if (value != null) {
            valueCacheHits++;
            return value;
        }

        // The id may belong to a value still in the batch, and the value store cannot see that
        // value until the batch is written.
        flushToDisk();

        try {
            // Ids are stored as big-endian long keys. Any failure, including an id that was never
            // assigned, is logged at debug level and yields null instead of an exception.
            value = mValueIO.read(ByteBuffers.wrap(mValueStore.getBELong(index), ByteOrder.BIG_ENDIAN), this);
            valueCacheMisses++;
            if (theUseCache) {
                // using a cache with long values is a bad idea, but we'll keep it for small keys for now.
                if (Value.lex(value).length() < 4096) {
                    mValueCache.put(key, value);
                }
            }
        }
        catch (Exception e) {
            LOGGER.debug("Error reading index " + index, e);
            value = null;
        }

        return value;
    }

    @Override
    public long size() {
        // Flushing first makes the count include values added since the last flush.
        flushToDisk();
        return mDictStore.size();
    }

    @Override
    public boolean fillUpCache() {
        return true;
    }

    @Override
    public boolean isRepaired() {
        return isRepaired;
    }


    public boolean isClosed() {
        return mClosed.get();
    }

    @Override
    public synchronized void close() throws IOException {
        // Close and dispose share this flag, so only the first call of either does anything.
        if (!mClosed.compareAndSet(false, true)) {
            return;
        }

        // Pending entries are written out on close, so ids already handed out can still be
        // resolved from the stores.
        AutoCloser.close(
                this::flushToDisk, () -> mConcurrentBatch.write()
        );
    }

    @Override
    public CloseableIterator<ObjectLongCursor<Value>> entries() {
        flushToDisk();
        return new RocksValueIterator(mValueStore.getLongIterator(), mValueIO, this);
    }

    @Override
    public void dispose() {
        if (!mClosed.compareAndSet(false, true)) {
            return;
        }

        // Unlike close, no flush is made before the batch is disposed.
        AutoCloser.close(() -> mConcurrentBatch.dispose());
    }

    @Override
    public ValueIO getValueIO() {
        return mValueIO;
    }

    @Override
    public void persist() throws IOException {

        checkClosed();

        flushToDisk();

    }



    private void checkClosed() {
        if (isClosed()) {
            throw new IllegalStateException("Dictionary already closed");
        }
    }

    /**
     * The flag is checked once without the gate for the common already-flushed case, and again
     * after taking every permit, because another thread may have flushed during the wait. The
     * markers are cleared only after the batch write, since only then is every entry readable from
     * the store.
     */
    private void flushToDisk() {
        if (mIsFlushed) {
            return;
        }

        acquire(Integer.MAX_VALUE);
        try {
            if (!mIsFlushed) {
                mConcurrentBatch.write();
                Arrays.fill(mBloomFilter, (byte) 0);
                mIsFlushed = true;
            }
        }
        finally {
            release(Integer.MAX_VALUE);
        }
    }

    private void acquire(int thePermits) {
        try {
            mSemaphore.acquire(thePermits);
        }
        catch (InterruptedException theE) {
            // Restores the interrupt status before rethrowing the interruption unchecked.
            Thread.currentThread().interrupt();
            throw Utilities.rethrow(theE);
        }
    }

    private void release(int thePermits) {
        mSemaphore.release(thePermits);
    }


    private Lock getKeyLock(byte[] theKey) {
        return mKeyLockStriper.get(BytesUtils.mapKey(theKey));
    }

    /**
     * Returns the stored id bytes for a hash, or null. When nothing is pending it reads the store
     * directly. Otherwise a zero marker proves the hash is not in the batch, and a set marker
     * forces a flush before the read.
     */
    private byte[] getDictionaryValue(byte[] dictKey) {
        if (mIsFlushed) {
            return mDictStore.get(dictKey, dictKey.length);
        }

        // Math.abs leaves Integer.MIN_VALUE negative, so the max clamps it to 0. For example, a
        // hash of -5 gives slot 5 % 1048576 = 5.
        final int aHashCode = Math.max(0, Math.abs(mBloomHashFunc.hash(dictKey, 0, dictKey.length)));
        int aBloomIndex = aHashCode % M_CHUNK_COUNT;
        try {
            acquire(1);
            if (mBloomFilter[aBloomIndex] == 0) {
                return mDictStore.get(dictKey, dictKey.length);
            }
        }
        finally {
            release(1);
        }

        flushToDisk();
        return mDictStore.get(dictKey, dictKey.length);
    }

    /**
     * Buffers one new value. The generator's next id is serialized as the dictionary value and
     * appended in a single batch call together with the value-store entry (id to value bytes), so
     * both halves are written in the same flush. getOrAddUncached calls this while holding the
     * stripe lock for dictKey.
     */
    protected long addNewValue(final byte[] dictKey, ByteOutput valueBytes) throws IOException {
        final int aHashCode = Math.max(0, Math.abs(mBloomHashFunc.hash(dictKey, 0, dictKey.length)));

        valueLengthStats.addValue(valueBytes.length);

        // The first serialized byte serves as the type index, which logStats maps back through
        // ValueIO.getType.
        valueTypeCounts[valueBytes.data[0]]++;

        if (mReportInterval.increment()) {
            logStats();
        }

        final long aNextId = mTimestampGenerator.nextTimestamp();
        final byte[] dictValue = VAL_SERIALIZER.serialize(aNextId);

        acquire(1);
        try {
            // The flag, the marker and the append all happen under one permit. A flush therefore
            // cannot clear the markers between marking and appending and leave a buffered entry
            // unmarked.
            mIsFlushed = false;
            int aBloomIndex = aHashCode % M_CHUNK_COUNT;
            mBloomFilter[aBloomIndex] = 1;

            mConcurrentBatch.append(mDictStore, dictKey, dictKey.length, dictValue, dictValue.length,
                    mValueStore, aNextId, valueBytes.data, valueBytes.length);

            return aNextId;
        }
        finally {
            release(1);
        }
    }

    /**
     * Serializes and hashes the value, then looks up the hash, inserting a new id when add is true
     * and none exists. Returns -3 when mValueIO.write returns null or, for a plain lookup, when
     * the hash is absent. Any error is logged and rethrown unchecked.
     */
    protected final long getOrAddUncached(final Value value, boolean add) {
        Lock valueKeyLock = null;
        try {
            ByteOutput bytes = mValueIO.write(value, this, add);
            if (bytes == null) {
                // -3 signals that no id exists for the value
                return -3L;
            }

            final byte[] hashBytes = mHasher.hash(bytes.data, bytes.length);
            // The hex string is built only when debug logging is on, and is printed only by the
            // trace message.
            String hashDebugStr = LOGGER.isDebugEnabled() ? HashUtil.toHexString(bytes.data, 0, bytes.length) : null;

            // Lookups take no lock. Adds lock the hash's stripe before the lookup, so
            // check-then-insert is atomic per hash.
            if (add) {
                valueKeyLock = getKeyLock(hashBytes);
                valueKeyLock.lock();
            }
            byte[] existingIndexBytes = getDictionaryValue(hashBytes);
            if (existingIndexBytes == null) {
                if (!add) {
                    return -3L;
                }
                long newIndex = addNewValue(hashBytes, bytes);

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Index: %d Value: %s Bytes (%d): %s", newIndex, value, bytes.length, hashDebugStr));
                }

                return newIndex;
            }

            return VAL_SERIALIZER.deserialize(existingIndexBytes);

        }
        catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
            throw Utilities.rethrow(e);

        }
        finally {
            if (null != valueKeyLock) {
                try {
                    valueKeyLock.unlock();
                }
                catch (Exception e) {
                    LOGGER.warn("Error releasing locked page", e);
                }
            }
        }
    }

    long getOrAddID(final Value value, boolean add) {
        checkClosed();

        Preconditions.checkNotNull(value);

        boolean isLiteral = value instanceof Literal;
        CacheKey<Value> key = null;
        // Literals with labels of 32 or more characters skip the index cache for both lookup and
        // store, because key stays null.
        if (isLiteral && ((Literal) value).label().length() >= 32) {
            // no need to check cache. go straight to disk
        }
        else {
            key = mIndexCache.key(value);
            Number cachedIndex = mIndexCache.get(key);
            if (cachedIndex != null) {
                indexCacheHits++;
                return cachedIndex.longValue();
            }
        }

        long result = getOrAddUncached(value, add);
        // A -3 result is never cached, so a later add of the same value still reaches the store.
        if (result != -3L && key != null) {
            mIndexCache.put(key, number(result));
        }
        return result;
    }

    /**
     * Statistics are built only with debug logging on. Note that size() here flushes the batch.
     * Hit ratios divide hits by hits plus misses as floats, so with no traffic they print NaN.
     */
    private void logStats() {
        if (!LOGGER.isDebugEnabled()) {
            return;
        }

        LOGGER.debug("HashDictionary stats");
        LOGGER.debug(String.format("Total Dict Size: %s JVM Mem: %s OS Mem: %s ValueLength: Avg(%3.1f) Min(%3.1f) Max(%3.1f)",
                Numbers.readable(size()),
                Memory.readable(Memory.used()),
                Memory.readable(OSUtil.getNativeMemory().mResidentMem),
                valueLengthStats.getMean(),
                valueLengthStats.getMin(),
                valueLengthStats.getMax()));
        LOGGER.debug(String.format("Index Cache Size: %s Success: %1.2f Hits: %s Misses: %s",
                Numbers.readable(mIndexCache.size()),
                (float) indexCacheHits / (indexCacheHits + indexCacheMisses),
                Numbers.readable(indexCacheHits),
                Numbers.readable(indexCacheMisses)));
        if (mValueCache.size() > 0) {
            LOGGER.debug(String.format("Value Cache Size: %s Success: %1.2f Hits: %s Misses %s",
                    Numbers.readable(mValueCache.size()),
                    (float) valueCacheHits / (valueCacheHits + valueCacheMisses),
                    Numbers.readable(valueCacheHits),
                    Numbers.readable(valueCacheMisses)));
        }

        LOGGER.debug(String.format("Value File Size: %s",
                Memory.readable(mValueStore.size())));

        StringBuilder sb = new StringBuilder("Value types: ");
        // Starts at 1, so type index 0 is never reported.
        for (int i = 1; i < valueTypeCounts.length; i++) {
            long count = valueTypeCounts[i];
            if (count > 0) {
                ValueIO.ValueType valueType = ValueIO.getType(i);
                sb.append(valueType).append("=").append(Numbers.readable(count)).append("; ");
            }
        }
        LOGGER.debug(sb.toString());
    }
}
